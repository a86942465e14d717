/*
 * Shows a full-width dialog built from a caller's layout. Each listed button closes it and reports
 * the choice through onButtonSelected. Callers make an anonymous subclass, often empty, and may
 * override onButtonSelected.
 */
package booth.com.waterlike;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public abstract class PromptDialog extends Dialog
        implements DialogInterface.OnDismissListener, View.OnClickListener {
    private int layoutId = 0;
    private int[] buttonIds = {};
    private String title = "", prompt = "";

    public PromptDialog(Context context, int layoutId, int[] buttonIds) {
        super(context);

        this.layoutId = layoutId;
        this.buttonIds = buttonIds;
    }

    public PromptDialog(Context context, int layoutId, int[] buttonIds, String title, String prompt) {
        super(context);

        this.layoutId = layoutId;
        this.buttonIds = buttonIds;
        this.title = title;
        this.prompt = prompt;
    }

    public void onButtonSelected(int btnId) {
    }

    @Override
    public void onClick(View v) {
        // A button click reports its id, then dismiss triggers onDismiss, which reports 0. An
        // override therefore sees the button id followed by 0, and closing without a button
        // reports only 0.
        onButtonSelected(v.getId());
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);

        // Each id must name a Button in the layout. Otherwise findViewById returns null and this
        // line throws.
        for (int i = 0; i < buttonIds.length; i++) {
            Button btn = findViewById(buttonIds[i]);
            btn.setOnClickListener(this);
        }
        setOnDismissListener(this);

        // Both must be non-empty. Otherwise the layout's own title and prompt texts stay, as with
        // the three-argument constructor.
        if (!title.equals("") && !prompt.equals("")) {
            TextView titleText = findViewById(R.id.title);
            titleText.setText(title);

            TextView promptText = findViewById(R.id.prompt);
            promptText.setText(prompt);
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = Resources.getSystem().getDisplayMetrics().widthPixels;
        getWindow().setAttributes(params);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        onButtonSelected(0);
    }
}
