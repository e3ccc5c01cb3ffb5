package stubs;

/**
 * Test code only: the stand-in account server with one more hook, grantAccess, which sets an
 * account's plan and access. The stand-in itself answers unpaid and cannot grant access.
 */
public final class PaidAccountServer extends AccountServer {

    private PaidAccountServer() throws java.io.IOException {
        super(0);
    }

    public static PaidAccountServer start() throws java.io.IOException {
        return new PaidAccountServer();
    }

    public synchronized void grantAccess(String email, String plan, long accessUntil) {
        Account account = accountsByEmail.get(normalizeEmail(email));
        if (account == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        account.plan = plan;
        account.active = true;
        account.paidOnce = true;
        account.accessUntil = accessUntil;
    }
}
