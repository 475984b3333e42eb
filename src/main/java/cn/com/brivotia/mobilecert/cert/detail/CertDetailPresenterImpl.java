/*
 * Builds the certificate detail rows and fetches the certificate's status for a DetailView.
 * getInstance creates one shared instance. loadDetails reads eight fields from an InfosecCert into
 * name/value maps held in detailItems, which queryStatus later extends with a status row when the
 * status callback arrives. Status results are saved in the PreferenceStore under "STATUS" and can
 * trigger dialogs on the view. release nulls every field and the shared instance, and loadDetails
 * must run before queryStatus because the callback appends to detailItems.
 */
package cn.com.brivotia.mobilecert.cert.detail;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobilecert.R;
import cn.com.brivotia.mobilecert.common.ErrorCodes;
import cn.com.brivotia.mobilecert.model.PreferenceStore;
import cn.com.brivotia.mobilecert.model.data.SharedPrefStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CertDetailPresenterImpl implements CertDetailPresenter {

    /**
     * The first caller's context and view are kept; later calls passing another view get the
     * existing instance unchanged until release clears it.
     */
    private static CertDetailPresenterImpl instance;
    private Context context;
    private DetailView view;
    private ArrayList<HashMap<String,String>> detailItems;
    private InfosecCert cert;
    private PreferenceStore store;


    private CertDetailPresenterImpl(Context context,DetailView view){
        this.context = context;
        this.view = view;
        this.cert = new InfosecCert();
        this.store = SharedPrefStore.getInstance(context);
    }

    public static CertDetailPresenterImpl getInstance(Context context,DetailView view){
        if(instance == null){
            instance = new CertDetailPresenterImpl(context,view);
        }
        return instance;
    }

    @Override
    public List<HashMap<String, String>> loadDetails(String alias) {
        // getCert is called first; each getCertInfo index then fetches one field, paired by
        // position with the label added below.
        cert.getCert(alias);
        String version = cert.getCertInfo(alias,9);
        String sn = cert.getCertInfo(alias,1);
        String dn = cert.getCertInfo(alias,0);
        String issueDn = cert.getCertInfo(alias,2);
        String startTime = cert.getCertInfo(alias,6);
        String endTime = cert.getCertInfo(alias,7);
        String sigAlg = cert.getCertInfo(alias,8);
        String keyUsage = cert.getCertInfo(alias,4);

        // Rows use the keys "name" and "certdetail", the same keys DetailActivity maps to its item
        // views; each call replaces the list with a new one.
        detailItems = new ArrayList<>();
        HashMap<String, String> item0 = new HashMap<>();
        item0.put("name",context.getString(R.string.CertDetail_version));
        item0.put("certdetail",version);
        detailItems.add(item0);

        HashMap<String, String> item1 = new HashMap<>();
        item1.put("name",context.getString(R.string.CertDetail_SN));
        item1.put("certdetail",sn);
        detailItems.add(item1);

        HashMap<String, String> item2 = new HashMap<>();
        item2.put("name",context.getString(R.string.CertDetail_DN));
        item2.put("certdetail",dn);
        detailItems.add(item2);

        HashMap<String, String> item3 = new HashMap<>();
        item3.put("name",context.getString(R.string.CertDetail_IssuerDN));
        item3.put("certdetail",issueDn);
        detailItems.add(item3);

        HashMap<String, String> item4 = new HashMap<>();
        item4.put("name",context.getString(R.string.CertDetail_StartTime));
        item4.put("certdetail",startTime);
        detailItems.add(item4);

        HashMap<String, String> item5 = new HashMap<>();
        item5.put("name",context.getString(R.string.CertDetail_EndTime));
        item5.put("certdetail",endTime);
        detailItems.add(item5);

        HashMap<String, String> item6 = new HashMap<>();
        item6.put("name",context.getString(R.string.CertDetail_sigAlg));
        item6.put("certdetail",sigAlg);
        detailItems.add(item6);

        HashMap<String, String> item7 = new HashMap<>();
        item7.put("name",context.getString(R.string.CertDetail_keyUsage));
        item7.put("certdetail",keyUsage);
        detailItems.add(item7);
        return detailItems;
    }

    @Override
    public void queryStatus() {
        // The status query always uses the alias "cert1", whatever alias loadDetails was given.
        cert.getCertState("cert1", new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // release sets view to null, and context, store and detailItems with it, so an
                // answer arriving after that is dropped here.
                if (view == null) {
                    // released: the screen is gone and takes no answer
                    return true;
                }
                // arg1 picks the kind of reply: for 1111 obj is read as an Integer status code,
                // for 2014 as a String error code.
                switch (msg.arg1){
                    case 1111:
                        // Status codes other than 1, 3, 4 and 6 leave the stored STATUS as it was,
                        // so the row shows the earlier value or an empty string.
                        switch ((int)msg.obj){
                            case 1:
                                store.put("STATUS", "未申请");
                                break;
                            case 3:
                                store.put("STATUS", "有效");
                                break;
                            case 4:
                                store.put("STATUS", "冻结");
                                view.showFrozenDialog();
                                break;
                            case 6:
                                store.put("STATUS", "已作废");
                                view.showRevokedDialog();
                                break;
                        }
                        break;
                    case 2014:
                        view.logSyncError(ErrorCodes.getMessage((String) msg.obj));
                        switch ((String)msg.obj){
                            // For this error code the local certificate data is cleared and the
                            // registration flag set to false before the view shows the message.
                            case "RS0049":
                                cert.clearData("cert1");
                                store.put("isRegisted", false);
                                view.showMessage("该账户已经被重置，请与管理员联系");
                                break;
                        }
                        break;
                }
                // The status row is appended after the switch whatever the reply was, reading the
                // value saved above or left from an earlier run; the default "" covers a store
                // with no STATUS yet.
                HashMap<String, String> item8 = new HashMap<>();
                item8.put("name",context.getString(R.string.CertDetail_status));
                item8.put("certdetail",(String) store.get("STATUS",""));
                detailItems.add(item8);
                view.showCertDetails(detailItems);
                return true;
            }
        });
    }

    @Override
    public void release() {
        // Clearing instance as well means the next getInstance builds a fresh presenter with the
        // new activity.
        this.context = null;
        this.detailItems = null;
        this.view = null;
        instance = null;
        this.cert = null;
        this.store = null;
    }
}
