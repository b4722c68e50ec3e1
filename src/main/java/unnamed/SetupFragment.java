/*
 * Setup page built in code with server and room fields, Save, Write NFC and Start buttons, and a
 * status line. Save validates the fields and stores them in AppConfig. Write NFC asks the host
 * MainActivity for the next tag and writes a URI record pointing at the saved room. Start launches
 * the socket service and PerformanceActivity. column and button are shared with
 * ActivationFragment.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quadevia.caller.MainActivity;
import com.quadevia.caller.PerformanceActivity;
import com.quadevia.caller.models.AppConfig;
import com.quadevia.caller.services.WebSocketForegroundService;

/** 配置管理页 */
public final class SetupFragment extends Fragment {

    public EditText serverInput;
    public EditText roomInput;
    public TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        serverInput = new EditText(requireContext());
        serverInput.setHint("服务器地址");
        serverInput.setText(AppConfig.INSTANCE.getServerUrl());
        roomInput = new EditText(requireContext());
        roomInput.setHint("表演码");
        roomInput.setText(AppConfig.INSTANCE.getRoom());
        statusText = new TextView(requireContext());
        return column(serverInput, roomInput,
            button(requireContext(), "保存", v -> save()),
            button(requireContext(), "写入NFC", v -> writeNfc()),
            button(requireContext(), "开始表演", v -> startPerformance()),
            statusText);
    }

    /**
     * Needs at least one view, since the layout borrows the first view's context; padding is 48
     * pixels on each side.
     */
    static LinearLayout column(View... views) {
        LinearLayout layout = new LinearLayout(views[0].getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        for (View view : views) layout.addView(view);
        return layout;
    }

    static Button button(Context context, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void save() {
        String server = serverInput.getText().toString().trim();
        // Only the server is required; the room is saved even when empty, and both values are
        // trimmed.
        if (server.isEmpty()) {
            statusText.setText("服务器地址不能为空");
            return;
        }
        AppConfig.INSTANCE.save(server, roomInput.getText().toString().trim());
        statusText.setText("已保存");
    }

    private void writeNfc() {
        String url = AppConfig.INSTANCE.getServerUrl() + "/r/" + AppConfig.INSTANCE.getRoom();
        Activity activity = requireActivity();
        statusText.setText("请靠近 NFC 标签");
        ((MainActivity) activity).startNfcWriteMode(tag -> {
            String result = writeTag(tag, url) ? "NFC 写入成功：" + url : "NFC 写入失败";
            // The tag callback may run off the UI thread, so the status update is posted back to
            // it.
            activity.runOnUiThread(() -> statusText.setText(result));
        });
    }

    private static boolean writeTag(Tag tag, String url) {
        NdefMessage message = new NdefMessage(NdefRecord.createUri(url));
        Ndef ndef = Ndef.get(tag);
        // A tag that already supports NDEF is written in place, and an unformatted tag is
        // formatted with the message. A tag with neither technology fails. Any connect, IO or
        // format error returns false, and the connection is closed either way.
        TagTechnology tech = ndef != null ? ndef : NdefFormatable.get(tag);
        if (tech == null) return false;
        try (TagTechnology connection = tech) {
            connection.connect();
            if (ndef != null) {
                ndef.writeNdefMessage(message);
            } else {
                ((NdefFormatable) tech).format(message);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void startPerformance() {
        WebSocketForegroundService.Companion.start(requireContext());
        startActivity(new Intent(requireContext(), PerformanceActivity.class));
    }
}
