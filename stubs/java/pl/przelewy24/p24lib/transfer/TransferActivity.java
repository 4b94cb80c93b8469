// Small stand-in for the Przelewy24 library (pl.przelewy24.p24lib.transfer), written from the
// app's callers; only what they use is here. It is a payment stand-in: no transfer is ever made.
package pl.przelewy24.p24lib.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import pl.przelewy24.p24lib.transfer.request.TrnRequestParams;

/**
 * The transfer screen, started for result. No transfer can be made here, so it finishes at once
 * with RESULT_CANCELED (not paid).
 */
public class TransferActivity extends Activity {

    public static final String EXTRA_TOKEN = "pl.przelewy24.p24lib.transfer.EXTRA_TOKEN";
    public static final String EXTRA_SANDBOX = "pl.przelewy24.p24lib.transfer.EXTRA_SANDBOX";

    public static Intent getIntentForTrnRequest(Context context, TrnRequestParams params) {
        return new Intent(context, TransferActivity.class)
                .putExtra(EXTRA_TOKEN, params.getToken())
                .putExtra(EXTRA_SANDBOX, params.isSandbox());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
