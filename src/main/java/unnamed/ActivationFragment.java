/*
 * Activation page built in code: a code field, an Activate button and a status line. The button
 * sends the trimmed code through ActivationManager on a new thread. Back on the UI thread it
 * either tells the host activity, which must implement ActivationListener, or shows the returned
 * message.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quadevia.caller.services.ActivationManager;

/** 激活码页 */
public final class ActivationFragment extends Fragment {

    public EditText codeInput;
    public TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        codeInput = new EditText(requireContext());
        codeInput.setHint("请输入激活码");
        statusText = new TextView(requireContext());
        return SetupFragment.column(codeInput, SetupFragment.button(requireContext(), "激活", v -> activate()), statusText);
    }

    private void activate() {
        String code = codeInput.getText().toString().trim();
        // An empty code is rejected before any request is made.
        if (code.isEmpty()) {
            statusText.setText("请输入激活码");
            return;
        }
        statusText.setText("正在激活...");
        // Captured on the UI thread because requireActivity would throw if the fragment detached
        // before the request finished.
        Activity activity = requireActivity();
        new Thread(() -> {
            String error = ActivationManager.INSTANCE.activate(activity, code);
            activity.runOnUiThread(() -> {
                if (error == null) {
                    ((ActivationListener) activity).onActivationSuccess();
                } else {
                    statusText.setText(error);
                }
            });
        }).start();
    }
}
