// Stand-in for the app store's billing (stubs/): answers unpaid unless a test set it paid
package billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store answers as an activity result of the activity that started the purchase, with
 * INAPP_PURCHASE_DATA (productId, orderId, purchaseToken, purchaseTime) when paid. The answer is
 * handed to the activity's onActivityResult on the main looper, the way the framework returns a
 * result once the store's screen closes.
 */
public class AppStore {

    private static boolean paid;

    /**
     * Only tests call this. It sets the answer to the next purchase, which then falls back to
     * unpaid.
     */
    public static void setPaidForTest(boolean paid) {
        AppStore.paid = paid;
    }

    public static void startPurchase(final Activity activity, String productId, final int requestCode) {
        final Intent data = new Intent();
        final int resultCode;

        if (paid) {
            paid = false;
            try {
                JSONObject purchase = new JSONObject();
                purchase.put("productId", productId);
                purchase.put("orderId", UUID.randomUUID().toString());
                purchase.put("purchaseToken", UUID.randomUUID().toString());
                purchase.put("purchaseTime", System.currentTimeMillis());
                data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            resultCode = Activity.RESULT_OK;
        } else {
            resultCode = Activity.RESULT_CANCELED;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod(
                            "onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, resultCode, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
