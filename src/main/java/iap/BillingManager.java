/*
 * Wraps the Play Billing client for one-time in-app products and reports every outcome to the
 * script side through callPurchaseBack, which tags a JSON payload with a numeric status. init
 * builds the client with this object as its purchase listener and connects. Later requests either
 * go through executeServiceRequest or check the static connection flag themselves, reconnecting
 * when it is false. purcase queries product details and launches the billing flow. Its results
 * arrive in onPurchasesUpdated, which consumes purchased items and sends the token once
 * consumption succeeds. queryAlonePurchases recovers unfinished purchases, falling back to
 * purchase history when nothing is owned.
 */
package iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayerActivity;

import event.NativeToJSEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.JsonUtils;
import utils.NativeBridgeExpand;

/**
 * IAP 管理类
 */
public class BillingManager implements PurchasesUpdatedListener {
    /*
     * BuyResult_success ： 购买成功
     * BuyResult_fail : 购买失败
     */
    public  static int BuyResult_success = 1;
    public  static int BuyResult_fail = 2;
    public  static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    private static BillingManager _instance;
    /**
     * Static, so it is shared by every BillingManager object: init on any of them replaces it, and
     * destroy may set it to null, after which querySkuDetailsAsync and consumeAsync throw.
     */
    private static BillingClient billingClient;
    private static final String TAG = "unity";
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Tokens of purchases that arrived as PURCHASED in onPurchasesUpdated, kept for CheckToken;
     * this class only adds entries and never removes them.
     */
    private Map<String, Purchase> _mapTokenPurchase = new HashMap<String, Purchase>();
    /**
     * Written only by the connection callbacks: true after a setup result of OK, false after a
     * failed setup or a disconnect. Requests read it to decide whether they must reconnect first.
     */
    private static boolean mIsServiceConnected;
    /**
     * Activity handed to launchBillingFlow; it is set by init, so purcase depends on init having
     * run.
     */
    private static Activity mActivity;
    private static int curBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public static BillingManager getInstance()
    {
        if(_instance == null){
            _instance = new BillingManager();
        }
        return _instance;
    }

     /**
      * Each call builds a fresh client and stores it in the shared static field, replacing any
      * earlier one.
      */
     public void init(UnityPlayerActivity activity)
    {
        Log.d(TAG, "创建Billing客户端");
        mActivity = activity;
        BillingClient.Builder billing_builder = BillingClient.newBuilder(activity);
        // Registering this object as the listener routes every purchase-flow result to
        // onPurchasesUpdated.
        billing_builder.setListener(this);
        // Enabling pending purchases lets the client report PENDING states, which handlePurchase
        // and onQueryPurchasesFinished pass on as statuses 5 and 6.
        billing_builder.enablePendingPurchases();
        billingClient = billing_builder.build();
        if(billingClient == null)
        {
            Log.d(TAG, "初始化失败:mBillingClient==null");
            return;
        }
        // 链接Service
        if (!billingClient.isReady()) {
            // The empty runnable means a successful connection only sets the flag; no request is
            // queued behind it.
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * 连接Google支付服务
     *
     * @param executeOnSuccess
     */
    public void startServiceConnection(final Runnable executeOnSuccess)
    {
        // The connection is asynchronous: this method returns at once, and the runnable runs later
        // inside onBillingSetupFinished, but only when the response code is OK. On failure the
        // runnable is dropped, so a request waiting on it never runs and no status is sent for it.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "GooglePlay startServiceConnection. Response debugMessage: " + billingResult.getDebugMessage());
                Log.d(TAG, "GooglePlay startServiceConnection. Response code: " + billingResult.getResponseCode());

                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "startConnection success ");
                    // The billing client is ready.
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    mIsServiceConnected = false;
                    Log.d(TAG, "startConnection failed ");
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected ");
                // A disconnect only clears the flag; the reconnection happens lazily, on the next
                // request that checks it.
                mIsServiceConnected = false;
            }
        });
    }


    /**
     * 查询购买信息
     * @param listener
     */
    public void queryAllPurchases(final PurchasesResponseListener listener){
        Log.i(TAG, "GooglePay queryPurchases.....");
        // Only INAPP products are queried. The listener receives the owned purchases, and it is
        // never called if a needed reconnection fails.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), listener);
            }
        });
    }

    public void queryAlonePurchases(final String productId){
        queryAllPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                Log.i(TAG, String.format("queryAlonePurchases code: %s size: %s", billingResult.getResponseCode(), list.size()));
                onQueryPurchasesFinished(productId, billingResult, list);
            }
        });
    }

    /**
     * Decides the recovery status for one product. A PENDING match sends status 6. A PURCHASED but
     * unacknowledged match is consumed, which later sends status 4 with its token. Owned purchases
     * with no match send status 2. An empty productId matches every owned purchase. Example: owned
     * "a" (PURCHASED, unacknowledged) and "b" (PENDING), with productId "b", send only status 6.
     */
    private void onQueryPurchasesFinished(String productId, BillingResult billingResult, List<Purchase> purchasesList){
        // On a failed query nothing is sent to the script side, so the caller gets no status for
        // this request.
        if (billingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "billing == null 或 返回失败code: %s" + billingResult.getResponseCode());
            return;
        }
        Log.i(TAG, "onQueryPurchasesFinished 未消耗商品查询成功!");
        if(purchasesList != null && purchasesList.size() > 0){
            boolean find = false;
            for (Purchase purchase : purchasesList) {
                String originalJson = purchase.getOriginalJson();
                Log.i(TAG, "onQueryPurchasesFinished getOriginalJson" + originalJson);
                int purchaseState = purchase.getPurchaseState();
                Log.i(TAG,"onQueryPurchasesFinished getPurchaseState-----:" + purchaseState);
                // The product id is read from the purchase's original JSON; a missing key throws
                // JSONException, which is logged, and that purchase is skipped.
                JSONObject rtnJson = JsonUtils.parse(originalJson);
                try {
                    String product_id = rtnJson.getString("productId");
                    // 空的 productId 匹配所有商品
                    if("".equals(productId) || product_id.equals(productId)) {
                        find = true;
                        // A match that is PURCHASED and already acknowledged still sets find but
                        // sends no status.
                        if(purchaseState == Purchase.PurchaseState.PENDING){
                            Log.i(TAG, "商品挂起状态");
                            callPurchaseBack(6, null);
                        }else if(purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()){
                            Log.i(TAG, "商品已经购买，但是未消耗，现在开始消耗");
                            consumeAsync(purchase,true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Status 2 goes out at most once, after the whole list is scanned, and only when no
            // purchase matched.
            if(!find) {
                Log.i(TAG, "没有找到对应商品，向ts发送消息");
                callPurchaseBack(2, null);
            }
        }else{
            // Reached when the query succeeds but returns a null or empty list.
            Log.i(TAG, "在历史记录中查询商品");
            queryHistoryPurchases(productId);

        }
    }

    /**
     * Scans the INAPP purchase history for the first record whose productId equals the requested
     * one and sends status 4 with its purchaseToken. If nothing matches or the query fails, status
     * 2 is sent instead. The comparison here is exact, with no empty-id wildcard as in
     * onQueryPurchasesFinished.
     */
    public void queryHistoryPurchases(final String productId){
        Log.i(TAG, "GooglePay queryHistoryPurchases.....");
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                                Log.i(TAG, String.format("queryHistoryPurchases code: %s", billingResult.getResponseCode()));
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
                                        Log.i(TAG, "queryHistoryPurchases originalJson" + record.getOriginalJson());
                                        JSONObject rtnJson = JsonUtils.parse(record.getOriginalJson());
                                        try {
                                            String product_id = rtnJson.getString("productId");
                                            if (product_id.equals(productId)) {
                                                JSONObject data = JsonUtils.putMultyKeyValue(null, "purchaseToken", rtnJson.getString("purchaseToken"));
                                                callPurchaseBack(4, data);
                                                // Returning from the callback skips the status 2
                                                // below, so exactly one status is sent per history
                                                // response.
                                                return;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    callPurchaseBack(2, null);
                                }else {
                                    callPurchaseBack(2, null);
                                }
                            }
                        }
                );
            }
        });
    }





    /**
     * 执行客户端请求
     *
     * @param runnable
     */
    private void executeServiceRequest(Runnable runnable) {
        // Runs the request at once when the flag says connected. Otherwise the request is handed
        // to startServiceConnection, which runs it only after a setup result of OK.
        if (mIsServiceConnected) {
            // 链接成功直接执行
            Log.d(TAG, "executeServiceRequest success");
            runnable.run();
        } else {
            // 如果没有链接，进行链接，然后执行Service请求
            Log.d(TAG, "executeServiceRequest startServiceConnection");
            startServiceConnection(runnable);
        }
    }



    /**
     * 当获取到订阅,商品信息后，开始启动购买
     *
     * @param product
     */
    public void purcase(final String product){
        // Only the first returned ProductDetails goes into the flow, so one product is bought per
        // call. Before launch, a failed details query sends status 8 and a successful query with
        // no details sends status 2. After launch, the outcome comes back through
        // onPurchasesUpdated.
        List<String> skuList = new ArrayList<>();
        skuList.add(product);
        Log.i(TAG, "开始购买商品，ProductId: " + product + ",suport:"+billingClient.isFeatureSupported("fff"));
        // The type given here is forwarded to every QueryProductDetailsParams.Product as its
        // product type.
        querySkuDetailsAsync(skuList, BillingClient.SkuType.INAPP, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    //商品信息没有查询到
                    Log.e(TAG, String.format("查询%s失败。错误代码：%s,错误信息:%s", product, responseCode, debugMessage));
                    callPurchaseBack(8, null);

                } else if (productDetailsList != null && productDetailsList.size() > 0) {
                    Log.d(TAG, "onSkuDetailsResponse Size() " + productDetailsList.size() + "skuDetailsList " + productDetailsList.toString());
                    ProductDetails skuDetails = productDetailsList.get(0);
                        if(skuDetails.getSubscriptionOfferDetails() == null || skuDetails.getSubscriptionOfferDetails().size() <= 0){
                            Log.e(TAG, "token is null");
                        }
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new LinkedList<>();
                    BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(skuDetails).build();
                    productDetailsParamsList.add(productDetailsParams);

                    // Build the billing flow params with the list of product details.
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    Log.i(TAG, "billingClient.launchBillingFlow");
                    // mActivity must already be set by init; the outcome of the flow is delivered
                    // asynchronously to onPurchasesUpdated.
                    billingClient.launchBillingFlow(mActivity, billingFlowParams);
                } else {
                    Log.d(TAG, "onSkuDetailsResponse skuDetailsList length 0 ");
                    callPurchaseBack(2, null);
                }
            }
        });
    }

    /**
     * Builds one query entry per product id, in list order, all with the same product type. For a
     * null or empty list it returns null, and callers pass that result straight on.
     */
    private QueryProductDetailsParams productIdConvertToQueryProductDetailsParams(List<String> productIdArray, String productType){
        if(productIdArray != null && productIdArray.size() > 0){
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (int i = 0; i < productIdArray.size(); i++){
                QueryProductDetailsParams.Product product =
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productIdArray.get(i))
                                .setProductType(productType)
                                .build();
                productList.add(product);
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            Log.i(TAG, "获取商品参数成功 " + queryProductDetailsParams.toString());
            return queryProductDetailsParams;
        }
        return null;
    }

    /**
     * 获取购买商品信息
     *
     * @param skuList
     * @param billingType
     * @param listener
     */
    public void querySkuDetailsAsync(final List<String> skuList, final String billingType, final ProductDetailsResponseListener listener)
    {
        // The client exists only after init and is cleared by destroy when it was ready, so
        // calling this before init or after that destroy throws.
        if (billingClient == null) {
            throw new IllegalArgumentException("querySkuDetailsAsync(); error . Please call init(); first!");
        }
        // If the reconnect fails, the query is never sent and the listener is never called.
        if(!mIsServiceConnected){
            Log.i(TAG, "查询商品时，客户端未连接到服务器");
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "startServiceConnection querySkuDetailsAsync");
                    billingClient.queryProductDetailsAsync(productIdConvertToQueryProductDetailsParams(skuList, billingType), listener);
                }
            });
        } else {
            billingClient.queryProductDetailsAsync(productIdConvertToQueryProductDetailsParams(skuList, billingType), listener);
        }
    }

    /**
     * Maps the flow result to statuses. OK hands each purchase to handlePurchase. USER_CANCELED
     * and any unlisted code send status 3. ITEM_ALREADY_OWNED looks for an owned purchase that is
     * PURCHASED but unacknowledged, consuming it and sending status 7, or sends status 3 when none
     * is found.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated start");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "onPurchasesUpdated 购买成功");
            // A JSONException from one purchase is logged and does not stop the rest of the list.
            for (Purchase purchase : purchases) {
                try {
                    handlePurchase(purchase);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated => 用户取消购买当前商品");
            // Handle an error caused by a user cancelling the purchase flow.
            callPurchaseBack(3, null);
        }  else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.i(TAG, "onPurchasesUpdated => 上次购买物品未消费");
            queryAllPurchases(new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                    // A failed owned-purchase query is reported as status 3, the same as a
                    // cancellation.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        callPurchaseBack(3, null);
                        return;
                    }
                    Log.i(TAG, "onPurchasesUpdated 未消耗商品查询成功!");
                    boolean find = false;
                    if(purchasesList != null && purchasesList.size() > 0){

                        for (Purchase purchase : purchasesList) {
                            String originalJson = purchase.getOriginalJson();
                            int purchaseState = purchase.getPurchaseState();
                            Log.i(TAG,"onPurchasesUpdated getPurchaseState-----:" + purchaseState);
                            // Every such purchase is consumed and gets its own status 7, sent
                            // right away before the consume result. Each successful consumption
                            // later adds a status 4 with its token.
                            if(purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()){
                                    find = true;
                                    consumeAsync(purchase,true);// 消耗
                                    callPurchaseBack(7,null); // 找到之前已经购买但是未消耗的商品
                            }
                        }
                    }
                    if(!find) {
                        callPurchaseBack(3, null);
                    }
                }
            });
        } else {
            Log.w(TAG, "onPurchasesUpdated got unknown resultCode: " + billingResult.getResponseCode());
            callPurchaseBack(3,null);
        }
    }


    /**
     * Sends status 4 carrying only the purchase token; it is reached after a consume succeeds.
     */
    private void handlePurchaseSuccess(Purchase purchase) throws JSONException {
        String purchaseToken = purchase.getPurchaseToken();
        Log.i(TAG, "handlePurchaseSuccess purchase.getPurchaseToken => " + purchaseToken);

        JSONObject data = JsonUtils.putMultyKeyValue(null, "purchaseToken", purchaseToken);
        callPurchaseBack(4, data);
    }

    /**
     * PURCHASED purchases are remembered by token and consumed, and status 4 follows only if the
     * consume succeeds. PENDING sends status 5. Any other state is ignored.
     */
    private void handlePurchase(Purchase purchase) throws JSONException {

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            Log.i(TAG, "购买完成，确认消费");
            _mapTokenPurchase.put(purchase.getPurchaseToken(), purchase);
            consumeAsync(purchase,true);// 消耗
        }else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
            Log.i(TAG, "未完成购买-已挂起");
            callPurchaseBack(5, null);
        }
    }



    /**
     * Every result path ends here: the numeric type is stored under "status" in the payload, and
     * the payload is posted as the NATIVE_INAPP_PURCHASE_BACK event.
     */
    public void callPurchaseBack(int _type, JSONObject _data) {
        _data = JsonUtils.putMultyKeyValue(_data, "status", _type);
        NativeBridgeExpand.sendMessageToJs(NativeToJSEvent.NATIVE_INAPP_PURCHASE_BACK, _data);
    }

    /**
     * 检测订单是否在池中
     *
     * @param token
     * @return
     */
    public boolean CheckToken(String token) {
        // True only for tokens recorded by handlePurchase in this process, whether or not their
        // consume has finished.
        return _mapTokenPurchase.containsKey(token);
    }




    /**
     * 消耗商品
     */
    public void consumeAsync(final Purchase _purchase, final boolean isVerifySuccess){

        // Throws before init. When disconnected it starts a reconnect but does not wait for it, so
        // the consume below is issued immediately either way.
        if(billingClient == null){
            throw new IllegalArgumentException("consumeAsync(); error . Please call init(); first!");
        }
        if (!mIsServiceConnected){
            Log.i(TAG,"处理未消费订单时，网络未连接成功");
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "startServiceConnection consumeAsync");
                }
            });
        }

        // On OK, the success status goes out only when isVerifySuccess is true, and every caller
        // shown passes true. A failed consume sends status 2.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                Log.i(TAG, "onConsumeResponse() 消费code:" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    Log.i(TAG, "onConsumeResponse() - 消费成功" + token);
                    if(isVerifySuccess){ //订单校验成功
                        try {
                            handlePurchaseSuccess(_purchase);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.i(TAG, "onConsumeResponse() - 消费失败");
                    callPurchaseBack(2, null);
                }
            }
        };
        // Purchases that are pending or already acknowledged are skipped, so the listener never
        // runs and no status is sent for them.
        if (_purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !_purchase.isAcknowledged()) {
            // Purchase successful
            // 必须进行消耗，否则用户无法再次购买
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(_purchase.getPurchaseToken())
                    .build();
            Log.i(TAG, "构建消费数据成功，开始消费");
            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // The client is released only when it is ready; otherwise the field keeps its value.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }


}
