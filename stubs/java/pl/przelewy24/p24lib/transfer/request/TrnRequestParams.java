// Small stand-in for the Przelewy24 library (pl.przelewy24.p24lib.transfer), written from the
// app's callers; only what they use is here. It is a payment stand-in: no transfer is ever made.
package pl.przelewy24.p24lib.transfer.request;

/**
 * A transfer request: the transaction token and whether it runs against the sandbox.
 */
public class TrnRequestParams {

    private final String mToken;
    private boolean mSandbox;

    private TrnRequestParams(String token) {
        mToken = token;
    }

    public static TrnRequestParams create(String token) {
        return new TrnRequestParams(token);
    }

    public TrnRequestParams setSandbox(boolean sandbox) {
        mSandbox = sandbox;
        return this;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isSandbox() {
        return mSandbox;
    }
}
