/*
 * Shows a ListPreference's choices in a custom translucent single-choice dialog instead of the
 * framework one. showDialog lets the base class build and show its dialog, which runs
 * onPrepareDialogBuilder to record the current value's index, then dismisses it and shows its own
 * list. A tap reaches onItemClick, which stores the row, commits it through onDialogClosed and
 * closes the dialog. selectedIndex is the state these three methods share.
 */
package eu.garvivik.mybroadband;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class CustomListPreference extends ListPreference implements AdapterView.OnItemClickListener {

    private CharSequence dialogTitle;

    /**
     * Index into the entry values; findIndexOfValue yields -1 when the stored value is not among
     * them, and then nothing is committed.
     */
    private int selectedIndex;

    private Dialog dialog;

    public CustomListPreference(Context context) {
        super(context);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The base class would commit its own index, which this dialog never sets.
        super.onDialogClosed(false);
        // Commits only on a positive result with a real index: with entry values {"1", "5"}, a tap
        // on row 1 stores "5" unless the change listener rejects it.
        if (positiveResult && this.selectedIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[this.selectedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.selectedIndex = position;
        // The value is committed before the dismiss, so the dismiss listener set in showDialog
        // runs after the value is already stored.
        onDialogClosed(true);
        this.dialog.dismiss();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getEntries() == null || getEntryValues() == null) {
            super.onPrepareDialogBuilder(builder);
            return;
        }
        // With both arrays present the base builder setup is skipped, so the framework dialog gets
        // no list; showDialog dismisses that dialog at once anyway.
        this.selectedIndex = findIndexOfValue(getValue());
    }

    // Replaces the standard preference dialog with a custom single-choice list dialog.
    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        getDialog().dismiss();
        // While the custom dialog is still showing, a repeated call only dismisses the base dialog
        // and keeps the existing one.
        if (this.dialog == null || !this.dialog.isShowing()) {
            Context context = getContext();
            this.dialog = new Dialog(getContext(), R.style.Theme_Dialog_Translucent);
            this.dialog.requestWindowFeature(1);
            View inflate = LayoutInflater.from(context).inflate(R.layout.custom_list_dialog, null);

            this.dialogTitle = getDialogTitle();
            if (this.dialogTitle == null) {
                this.dialogTitle = getTitle();
            }
            ((TextView) inflate.findViewById(R.id.customListTitle)).setText(this.dialogTitle);
            ListView listView = (ListView) inflate.findViewById(android.R.id.list);
            ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.radio_btn, getEntries());
            listView.setAdapter(arrayAdapter);
            listView.setChoiceMode(1);
            // Pre-checks the row of the stored value so the current choice appears selected.
            listView.setItemChecked(findIndexOfValue(getValue()), true);
            listView.setOnItemClickListener(this);
            this.dialog.setContentView(inflate);

            onBindDialogView(inflate);
            if (state != null) {
                this.dialog.onRestoreInstanceState(state);
            }
            // Dismissal by any route, including back or a touch outside, is handed to the
            // preference's own dismiss handling.
            this.dialog.setOnDismissListener(this);
            this.dialog.setCancelable(true);
            this.dialog.setCanceledOnTouchOutside(true);
            this.dialog.show();
        }
    }
}
