package billing;

/** Test code only: makes the billing stand-in find the licence bought, or not. */
public final class Paid {
    public static void set(boolean paid) {
        if (paid) BillingManager.OWNED.add("hexedit_unlock");
        else BillingManager.OWNED.clear();
    }
}
