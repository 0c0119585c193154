/*
 * Connects script-side in-app purchase events to a BillingManager. The constructor initializes its
 * own manager and registers for the event names. recvMsg then dispatches each message by event
 * name to start a purchase, look up a product's existing purchases, consume a purchase, or load
 * product details. Loaded ProductDetails are cached by product id in a static table. initBilling
 * initializes the shared BillingManager singleton instead, at most once per BillingUtils object.
 */
package iap;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayerActivity;

import event.JSToNativeEvent;
import event.NativeToJSEvent;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

import utils.EventManager;
import utils.IMessage;
import utils.JsonUtils;

public class BillingUtils implements IMessage {

    private  static  BillingUtils _instance;
    private static final String TAG = "BillingManager";
    public  static    JSONObject projectCfgs;
    /**
     * Product ids accumulated over every initAllProduct call; later calls append, so ids can
     * repeat and each query resends the whole list.
     */
    private List<String> ProductKeys = new ArrayList<>();
    /**
     * Filled asynchronously by selectProduct's callback. It is static, so it is shared across
     * instances, and an id seen again replaces its earlier entry.
     */
    private static Dictionary<String, ProductDetails> ProductList = new Hashtable<>();
    /**
     * This manager, not the getInstance singleton, serves purchase, query and consume requests;
     * both work through the same static client.
     */
    private BillingManager billingManager = new BillingManager();
    private  UnityPlayerActivity activity;
    private String nowOrderId;
    private boolean _hasInit;
    private  boolean bInitProduct;
    public BillingUtils(UnityPlayerActivity _activity){
        activity = _activity;
        // init runs before the listeners are registered, so the client exists before any handled
        // event is dispatched here.
        billingManager.init(activity);
        EventManager.add(JSToNativeEvent.NATIVE_INAPP_BUYINIT, this);
        EventManager.add(JSToNativeEvent.NATIVE_INAPP_PURCHASE, this);
        EventManager.add(JSToNativeEvent.NATIVE_INAPP_QUERY_PURCHASE, this);//查询购买

        EventManager.add(JSToNativeEvent.NATIVE_INAPP_BUYGOODINIT, this);// 商品初始化
        EventManager.add(JSToNativeEvent.NATIVE_INAPP_CONFORMORDER,this);// 完成订单
        EventManager.add(NativeToJSEvent.NATIVE_INAPP_PURCHASE_BACK, this);
    }

    public static BillingUtils getInstance(UnityPlayerActivity activity)
    {
        if(_instance == null){
            _instance = new BillingUtils(activity);
        }
        return _instance;
    }

    @Override
    public void recvMsg(String _event, Object _message) {
        // The payload is cast to JSONObject for every event; only the five request events are
        // handled, and any other name is ignored.
        JSONObject rtnJson = (JSONObject) _message;
        if (_event.equals(JSToNativeEvent.NATIVE_INAPP_BUYINIT)) {
            // 初始化内购
            initBilling();
        } else if (_event.equals(JSToNativeEvent.NATIVE_INAPP_PURCHASE)) {
            // 启动商品
            String product_id = (String)JsonUtils.getJsonValue(rtnJson, "product_id");
            nowOrderId = (String)JsonUtils.getJsonValue(rtnJson, "order_id");
            billingManager.purcase("" +product_id);
        } else if (_event.equals(JSToNativeEvent.NATIVE_INAPP_BUYGOODINIT)) {
            // 初始化商品
            String goodsList = (String)JsonUtils.getJsonValue(rtnJson, "goodsList");
            initAllProduct(goodsList);
        } else if (_event.equals(JSToNativeEvent.NATIVE_INAPP_CONFORMORDER)) {
            // 完成订单
            Purchase purchase = (Purchase)JsonUtils.getJsonValue(rtnJson, "purchase");
            // The purchase is read from the payload as an object, and consumeAsync uses its state
            // and token.
            billingManager.consumeAsync(purchase,true);
        }  else if (_event.equals(JSToNativeEvent.NATIVE_INAPP_QUERY_PURCHASE)) {
            // 自服务找回订单
            String product_id = (String)JsonUtils.getJsonValue(rtnJson, "product_id");
            billingManager.queryAlonePurchases("" +product_id);
        }
    }

    /**
     * 初始化IAP 服务
     */
    public  void initBilling(){

        // The guard is per BillingUtils object and stops repeated init events from rebuilding the
        // client through the singleton.
        if(_hasInit)return;
        _hasInit = true;
        BillingManager.getInstance().init(activity);
    }

    public void initAllProduct(String product_goods){
        //初始化
        Log.i(TAG,  "初始化所有的商品 " + product_goods);
        // Ids are split on '#', so "a#b" adds a and b.
        String [] str = product_goods.split("#");
        for ( String key: str) {
            ProductKeys.add( key);
        }
        bInitProduct = true;
        BeginQuestProuect();
    }

    private void BeginQuestProuect(){
         if(!bInitProduct)return;
        selectProduct(ProductKeys, BillingClient.SkuType.INAPP);
    }



    public void selectProduct(List<String> skuList, String sku)
    {
        billingManager.querySkuDetailsAsync(skuList, sku,
            new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    // A failed query leaves the cache unchanged and reports nothing to the script
                    // side.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        return;
                    }
                    if(productDetailsList != null && productDetailsList.size() > 0){
                        for (ProductDetails productDetail : productDetailsList) {
                            ProductList.put(productDetail.getProductId(),productDetail);
                        }
                    }
                }
            }
        );
    }

}
