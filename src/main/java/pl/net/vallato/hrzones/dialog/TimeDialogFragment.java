/*
 * Shows a time picker that completes one date step of a range selection and then either continues
 * or finishes it. The arguments carry the step type, the picked date and any start timestamp
 * chosen earlier, and onTimeSet combines date and time into milliseconds. A start step (1 or 3)
 * stores the result as from and opens a DateDialogFragment for the matching end step (2 or 4),
 * passing from along. An end step stores to and orders the pair; type 2 then opens
 * ArchiveGraphActivity for ranges up to three days, while type 4 shows a StatisticsDialog.
 */
package pl.net.vallato.hrzones.dialog;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import pl.net.vallato.hrzones.R;
import pl.net.vallato.hrzones.activities.ArchiveGraphActivity;
import pl.net.vallato.hrzones.SettingKey;

public class TimeDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public final int typeFromHour = 1;
    public final int typeFromHourStart = 3;
    public final int typeToHour = 2;
    public final int typeToHourStart = 4;

    private int dialogType;

    private long startTime;
    private int year;
    private int month;
    private int day;
    /**
     * from is read from the arguments on every creation, so an end step sees the start chosen in
     * the previous step; to is only set in onTimeSet.
     */
    public long from;
    public long to;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");
        from = args.getLong("dateFrom");
        dialogType = args.getInt("dialogType");
        startTime = getArguments().getLong(SettingKey.TRAINING_START_TIME.toString());

        final int hour;
        final int minute;

        final Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        // Start steps open on the recorded training start time when one is positive, otherwise on
        // midnight; end steps and unknown types open on the current clock time.
        switch (dialogType) {
            case typeFromHour:
                if (startTime <= 0) {
                    hour = 0;
                    minute = 0;
                } else {
                    calendar.setTimeInMillis(startTime);
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                }
                break;
            case typeToHour:
                hour = currentHour;
                minute = currentMinute;
                break;
            case typeFromHourStart:
                if (startTime <= 0) {
                    hour = 0;
                    minute = 0;
                } else {
                    calendar.setTimeInMillis(startTime);
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                }
                break;
            case typeToHourStart:
                hour = currentHour;
                minute = currentMinute;
                break;
            default:
                hour = currentHour;
                minute = currentMinute;
                break;
        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(
                getActivity(),
                this,
                hour,
                minute,
                DateFormat.is24HourFormat(getActivity()));

        switch (dialogType) {
            case typeFromHour:
                timePickerDialog.setTitle(R.string.from_hour);
                break;
            case typeToHour:
                timePickerDialog.setTitle(R.string.to_hour);
                break;
            case typeFromHourStart:
                timePickerDialog.setTitle(R.string.from_hour);
                break;
            case typeToHourStart:
                timePickerDialog.setTitle(R.string.to_hour);
                break;
            default:
                break;
        }
        return timePickerDialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // Month is the zero-based value the date picker returned, so it goes straight into
        // Calendar.MONTH.
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);

        switch (dialogType) {
            case typeFromHour:
                from = cal.getTimeInMillis();
                break;
            case typeToHour:
                to = cal.getTimeInMillis();
                break;
            case typeFromHourStart:
                from = cal.getTimeInMillis();
                break;
            case typeToHourStart:
                to = cal.getTimeInMillis();
                break;
            default:
                break;
        }

        if (dialogType == typeToHourStart || dialogType == typeToHour) {
            long temp;
            // The pair is swapped when the end lies before the start, so picking 17:00 as the end
            // after an 18:00 start yields 17:00 to 18:00.
            if (to < from) {
                temp = to;
                to = from;
                from = temp;
            }
            if (dialogType == typeToHour) {
                // The graph accepts at most a three-day range
                if (to - from > AlarmManager.INTERVAL_DAY * 3) {
                    // A range over 259,200,000 ms (three times INTERVAL_DAY) only shows a long
                    // toast, and nothing opens.
                    Toast.makeText(getActivity().getBaseContext(), "Wybierz mniejszy zakres", Toast.LENGTH_LONG).show();
                } else {
                    // The range bounds are passed as the dateFrom and dateTo extras.
                    startActivity(new Intent(getActivity().getBaseContext(), ArchiveGraphActivity.class).putExtra("dateFrom", from).putExtra("dateTo", to));
                }
            } else {
                // Type 4 has no length limit, so the statistics cover whatever range was picked.
                StatisticsDialog sd = new StatisticsDialog(getActivity(), from, to);
                sd.setTitle(getString(R.string.statistics));
                sd.show();
            }

        } else {
            DialogFragment dateDialog = new DateDialogFragment();
            Bundle args = new Bundle();
            // The start type is moved to its end type before it is passed on, so the next date and
            // time dialogs run the end step; the training start time is not forwarded, so that
            // date picker opens on today.
            if (dialogType == typeFromHourStart) {
                dialogType = typeToHourStart;
            }
            if (dialogType == typeFromHour) {
                dialogType = typeToHour;
            }
            args.putInt("dialogType", dialogType);
            args.putLong("dateFrom", from);
            dateDialog.setArguments(args);
            dateDialog.show(getFragmentManager(), "datePicker");
        }
    }
}
