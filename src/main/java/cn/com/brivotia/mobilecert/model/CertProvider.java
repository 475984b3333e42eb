/*
 * Exposes one certificate, held under alias "cert1" by InfosecCert, to other apps through
 * read-only queries. query matches the URI against two paths of the provider's authority and
 * builds a fresh InfosecCert for each call. It returns a MatrixCursor with a single row, holding
 * either the certificate's descriptive fields or its whole encoding. Inserts, updates, deletes and
 * type lookups do nothing and return 0 or null, and an unmatched URI also gets a null cursor.
 */
package cn.com.brivotia.mobilecert.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class CertProvider extends ContentProvider {


    /**
     * Maps path "query" to code 0 and "cert" to code 1; any other URI gives NO_MATCH, so query
     * skips both branches and returns null.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("cn.com.brivotia.mobilecert.model.CertProvider", "query", 0);
        uriMatcher.addURI("cn.com.brivotia.mobilecert.model.CertProvider", "cert", 1);

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {

        // Returning true tells the system the provider loaded; nothing is prepared here, since
        // each query makes its own InfosecCert.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = null;
        InfosecCert certService = new InfosecCert();
        if (uriMatcher.match(uri) == 0) {
            cursor = new MatrixCursor(new String[]{
                    "DN",
                    "SN",
                    "ISSUER",
                    "KEY_USAGE",
                    "KEY_LENGTH",
                    "NOTBEFORE",
                    "NOTAFTER",
                    "ALG",
                    "VERSION",
                    "PUBLICKEY"
            });
            // Each field comes from a separate getCertInfo call with an integer selector; notAfter
            // is read before notBefore, but the row places them in the NOTBEFORE, NOTAFTER column
            // order.
            String alias = "cert1";
            String dn = certService.getCertInfo(alias, 0);
            String sn = certService.getCertInfo(alias, 1);
            String issuer = certService.getCertInfo(alias, 2);
            String keyUsageStr = certService.getCertInfo(alias, 4);
            String keyLength = certService.getCertInfo(alias, 5);
            String notAfter = certService.getCertInfo(alias, 7);
            String notBefore = certService.getCertInfo(alias, 6);
            String alg = certService.getCertInfo(alias, 8);
            String version = certService.getCertInfo(alias, 9);
            String keyStr = certService.getPublicKey(alias);
            cursor.addRow(new String[]{
                    dn,
                    sn,
                    issuer,
                    keyUsageStr,
                    keyLength,
                    notBefore,
                    notAfter,
                    alg,
                    version,
                    keyStr,
            });
        } else if (uriMatcher.match(uri) == 1) {
            cursor = new MatrixCursor(new String[]{
                    "CERT"
            });
            X509Certificate x509 = certService.getCert("cert1");
            try {
                // getEncoded gives the DER bytes, and Base64.DEFAULT wraps the text with line
                // breaks, so readers need a decoder that accepts them.
                cursor.addRow(new String[]{Base64.encodeToString(x509.getEncoded(), Base64.DEFAULT)});
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
                // If encoding fails, the caller gets null rather than an empty cursor.
                cursor = null;
            }

        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
