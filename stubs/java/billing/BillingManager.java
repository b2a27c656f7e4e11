/*
 * Stand-in for the app store's billing service; not a real billing library. It finds no purchase,
 * and every purchase attempt is refused: the app stays unpaid. Nothing outside the tests adds to
 * OWNED.
 */
package billing;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager {
    static final Set<String> OWNED = new HashSet<>();

    public interface Listener {
        void onPurchasesChecked(List<String> owned);
        void onPurchaseFinished(boolean bought);
    }

    private final Listener listener;

    public BillingManager(Listener listener) {
        this.listener = listener;
    }

    public void queryPurchases() {
        listener.onPurchasesChecked(new ArrayList<>(OWNED));
    }

    public void purchase(Activity activity, String productId) {
        Toast.makeText(activity, "Purchase is not available", Toast.LENGTH_SHORT).show();
        listener.onPurchaseFinished(false);
    }
}
