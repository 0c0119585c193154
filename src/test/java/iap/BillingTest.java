/*
 * Drives purchases and restores through the bridge against a store where nobody pays, and checks
 * the status of each NATIVE_INAPP_PURCHASE_BACK answer. Game.start empties the store account
 * before each test; purchases enter it only through addPurchase. As asserted here, 2 means nothing
 * to act on, 3 cancelled, 4 consumed, 5 a pending purchase, 6 a pending restore and 7 already
 * owned. Statuses pile up until ShadowLog is cleared, so a later assertion may index past earlier
 * answers.
 */
package iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import event.JSToNativeEvent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import utils.EventManager;
import utils.Game;
import utils.JsonUtils;
import utils.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Kept so the shared billing manager can be re-initialised with it after a test destroys
     * another activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Game.start();
    }

    /**
     * purchase("gem", "t", s) gives {"productId":"gem","purchaseToken":"t","purchaseState":s}; ids
     * go in unescaped, so they must hold no quote.
     */
    private static Purchase purchase(String productId, String token, int state) throws JSONException {
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + state + "}", "signature");
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * Goes straight to EventManager, not the bridge, so the listener gets a JSONObject holding the
     * Purchase object itself under purchase; tests read the answers right after, with no looper
     * idle.
     */
    private static void confirmOrder(Purchase purchase) {
        EventManager.send(JSToNativeEvent.NATIVE_INAPP_CONFORMORDER, JsonUtils.putMultyKeyValue(null, "purchase", purchase));
    }

    // The only test that sends NATIVE_INAPP_BUYINIT, so its once-only guard has not run before it.
    @Test
    public void billingInitConnectsTheClientOnce() {
        Game.send(JSToNativeEvent.NATIVE_INAPP_BUYINIT, "{}");
        Game.send(JSToNativeEvent.NATIVE_INAPP_BUYINIT, "{}");
        // The once-only guard shows as one startConnection success log under tag unity, not two.
        long connections = ShadowLog.getLogsForTag("unity").stream()
                .filter(item -> item.msg.startsWith("startConnection success")).count();
        assertEquals(1, connections);
    }

    @Test
    public void productsInitQueriesAndCachesEachProduct() throws Exception {
        // goodsList names the products separated by #.
        Game.send(JSToNativeEvent.NATIVE_INAPP_BUYGOODINIT, "{\"goodsList\":\"coins_small#coins_big\"}");
        // ProductList is private and static, a Dictionary keyed by product id, so reflection reads
        // it.
        Field field = BillingUtils.class.getDeclaredField("ProductList");
        field.setAccessible(true);
        Dictionary<?, ?> cache = (Dictionary<?, ?>) field.get(null);
        assertNotNull(cache.get("coins_small"));
        assertNotNull(cache.get("coins_big"));
    }

    @Test
    public void purchaseNobodyPaysForIsCancelled() throws Exception {
        // The empty account and a store nobody pays end the flow cancelled, answered as 3.
        Game.send(JSToNativeEvent.NATIVE_INAPP_PURCHASE, "{\"product_id\":\"gem\",\"order_id\":\"o1\"}");
        assertEquals(Arrays.asList(3), Game.statuses());
    }

    @Test
    public void purchaseOutcomes() throws Exception {
        // A blank id yields no product details, answered as 2.
        Game.send(JSToNativeEvent.NATIVE_INAPP_PURCHASE, "{\"product_id\":\"\",\"order_id\":\"o1\"}");
        assertEquals("no such product", Arrays.asList(2), Game.statuses());

        ShadowLog.clear();
        // With gem unconsumed in the account the flow ends already owned: the plug-in consumes it
        // (4) and then reports it owned (7).
        BillingClient.addPurchase(purchase("gem", "owned-token", Purchase.PurchaseState.PURCHASED));
        Game.send(JSToNativeEvent.NATIVE_INAPP_PURCHASE, "{\"product_id\":\"gem\",\"order_id\":\"o2\"}");
        assertEquals("consumed, then owned", Arrays.asList(4, 7), Game.statuses());
        // The token is consumed by now, so the store answers not owned and the third status is 2.
        confirmOrder(purchase("gem", "owned-token", Purchase.PurchaseState.PURCHASED));
        assertEquals("no longer in the account", 2, (int) Game.statuses().get(2));

        ShadowLog.clear();
        // Called directly because the flow here never ends OK; a pending purchase answers 5.
        BillingManager.getInstance().onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase("gem", "pending-token", Purchase.PurchaseState.PENDING)));
        assertEquals("pending", Arrays.asList(5), Game.statuses());
    }

    @Test
    public void restoreWithNothingBoughtFindsNothing() throws Exception {
        Game.send(JSToNativeEvent.NATIVE_INAPP_QUERY_PURCHASE, "{\"product_id\":\"gem\"}");
        assertEquals(Arrays.asList(2), Game.statuses());
    }

    @Test
    public void restoreOutcomes() throws Exception {
        BillingClient.addPurchase(purchase("gem", "pending-token", Purchase.PurchaseState.PENDING));
        BillingClient.addPurchase(purchase("gold", "gold-token", Purchase.PurchaseState.PURCHASED));
        Game.send(JSToNativeEvent.NATIVE_INAPP_QUERY_PURCHASE, "{\"product_id\":\"gem\"}");
        assertEquals("pending", Arrays.asList(6), Game.statuses());

        ShadowLog.clear();
        // Restoring gold consumes it and answers with its token.
        Game.send(JSToNativeEvent.NATIVE_INAPP_QUERY_PURCHASE, "{\"product_id\":\"gold\"}");
        assertEquals("consumed", Arrays.asList(4), Game.statuses());
        assertEquals("gold-token", Game.answers("NATIVE_INAPP_PURCHASE_BACK").get(0).getString("purchaseToken"));

        ShadowLog.clear();
        // Silver is in neither the account nor the history, which now holds gold, so 2.
        Game.send(JSToNativeEvent.NATIVE_INAPP_QUERY_PURCHASE, "{\"product_id\":\"silver\"}");
        assertEquals("another product in the account", Arrays.asList(2), Game.statuses());
    }

    @Test
    public void restoreFromHistoryOfAnEmptyAccount() throws Exception {
        BillingClient.addPurchase(purchase("gem", "old-token", Purchase.PurchaseState.PURCHASED));
        // Confirming consumes the purchase, leaving the account empty and the purchase in the
        // store's history, where the restore finds it (4).
        confirmOrder(purchase("gem", "old-token", Purchase.PurchaseState.PURCHASED));
        ShadowLog.clear();
        Game.send(JSToNativeEvent.NATIVE_INAPP_QUERY_PURCHASE, "{\"product_id\":\"gem\"}");
        assertEquals(Arrays.asList(4), Game.statuses());
        assertEquals("old-token", Game.answers("NATIVE_INAPP_PURCHASE_BACK").get(0).getString("purchaseToken"));
    }

    @Test
    public void confirmOrderConsumesThePurchase() throws Exception {
        Purchase purchase = purchase("gem", "order-token", Purchase.PurchaseState.PURCHASED);
        BillingClient.addPurchase(purchase);
        confirmOrder(purchase);
        assertEquals(Arrays.asList(4), Game.statuses());
        assertEquals("order-token", Game.answers("NATIVE_INAPP_PURCHASE_BACK").get(0).getString("purchaseToken"));
    }

    @Test
    public void paidPurchaseTokenIsKnownUntilShutdown() throws Exception {
        Purchase purchase = purchase("gem", "paid-token", Purchase.PurchaseState.PURCHASED);
        BillingClient.addPurchase(purchase);
        // A paid purchase reported OK is consumed at once (4) and its token kept for CheckToken.
        BillingManager.getInstance().onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase));
        assertEquals(Arrays.asList(4), Game.statuses());
        assertTrue(BillingManager.getInstance().CheckToken("paid-token"));
        assertFalse(BillingManager.getInstance().CheckToken("unknown-token"));

        // Destroying a second activity tears down the one shared manager, so consumeAsync throws
        // until init; the finally re-initialises it so later tests find it working.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        try {
            assertThrows(IllegalArgumentException.class, () -> BillingManager.getInstance().consumeAsync(purchase, true));
        } finally {
            BillingManager.getInstance().init(activity);
        }
    }
}
