/*
 * Shows a date picker as one step of a date-then-time range selection, driven by an integer dialog
 * type read from the fragment arguments. Types 1 and 3 pick the start date and set the "from"
 * title, while types 2 and 4 pick the end date. Once a date is chosen, the fragment hands the
 * type, the picked year, month and day, and the carried-through start values to a
 * TimeDialogFragment, which handles the rest of the flow.
 */
package pl.net.vallato.hrzones.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import java.util.Calendar;

import pl.net.vallato.hrzones.R;
import pl.net.vallato.hrzones.SettingKey;

public class DateDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String TAG = "HRZones";

    private int dialogType;
    private long dateFrom;
    private long startTime;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be set before the dialog is shown; missing keys read as 0 from the
        // Bundle, so dateFrom and startTime default to 0.
        dialogType = getArguments().getInt("dialogType");
        dateFrom = getArguments().getLong("dateFrom");
        startTime = getArguments().getLong(SettingKey.TRAINING_START_TIME.toString());

        Log.d(TAG, "dialogType:" + dialogType);

        final Calendar calendar = Calendar.getInstance();

        // Only start steps preset the picker to the recorded training start; end steps, and any
        // step without a positive start time, open on the current date.
        if (startTime > 0 && (dialogType == 1 || dialogType == 3)) {
            calendar.setTimeInMillis(startTime);
        }

        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog =
                new DatePickerDialog(getActivity(), this, year, month, day);

        switch (dialogType) {
            case 1:
                datePickerDialog.setTitle(R.string.from_date);
                break;
            case 2:
                datePickerDialog.setTitle(R.string.to_date);
                break;
            case 3:
                datePickerDialog.setTitle(R.string.from_date);
                break;
            case 4:
                datePickerDialog.setTitle(R.string.to_date);
                break;
            default:
                break;
        }

        return datePickerDialog;
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        DialogFragment timeDialog = new TimeDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType);
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);

        // dateFrom and startTime are passed through unchanged, so the time step sees the same
        // values this step received.
        args.putLong("dateFrom", dateFrom);
        args.putLong(SettingKey.TRAINING_START_TIME.toString(), startTime);
        timeDialog.setArguments(args);
        timeDialog.show(getFragmentManager(), "timePicker");
    }

}
