/*
 * Shows a non-dismissable, full-width progress bar and a percentage label for the database
 * migration. The owner pushes new values through updateProgress.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.view.CustomTextView;

/**
 * Dialog showing the progress of the database migration.
 */
public final class DatabaseMigrationDialog extends BaseDialogFragment
{
    private ProgressBar progressBar;
    private CustomTextView progressPercentage;

    /* public methods */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		dialog = super.onCreateDialog(savedInstanceState);

        // The title feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.database_migration_dialog);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        // Touching outside can't close it while migration runs.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        this.progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
        this.progressPercentage = (CustomTextView) dialog.findViewById(R.id.progress_percentage);

        // Starts both views at 0 so the label reads "0%" before the first update.
        updateProgress(0);

        return dialog;
	}

    /**
     * Must be called only after onCreateDialog has bound the views. For example, 42 sets the bar
     * to 42 and the label to "42%".
     */
    public void updateProgress(int progress) {
        this.progressBar.setProgress(progress);
        this.progressPercentage.setText(String.format("%d%%", progress));
    }
}
