/*
 * Shows a full-screen dialog with a transparent background that reports an IniProfile "recipe" in
 * two ways: as a four-axis radar chart of the $PlTr, $PlAn, $PlBu and $PlFl values, and as a
 * two-column table of text lines. newInstance stores the recipe on the fragment,
 * onSaveInstanceState keeps it as text, and onCreateDialog restores it before building anything.
 * onCreateDialog then reads the package version, builds the message with BuildMessage and fills
 * the chart and the table. BuildMessage hands the message to SetupTable through the _message
 * field, so it must run first; SetupTable splits each line at its first '=' into key and value.
 */
package com.gmail.g30310.planet.core01;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DialogAbout extends DialogFragment {
    private IniProfile recipe = new IniProfile();
    private boolean exit = false;
    /**
     * Set only as a side effect of GetVersion, so it stays false until a package lookup has
     * succeeded.
     */
    private boolean _debuggable = false;
    private boolean IsDebuggable()
    {
        return _debuggable;
    }
    String _message;
    String _version = "";
    private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;       // -2
    private final int MP = ViewGroup.LayoutParams.MATCH_PARENT;       // -1
    
    // For row:  (key, value)
    private Pair<String, String> RowData;

    // constructor
    public static DialogFragment newInstance(IniProfile recipe) {
        // The recipe is kept by reference, so the defaults BuildMessage writes into it land in the
        // caller's object too.
        final DialogAbout dialog = new DialogAbout();
        // forward parameters
        dialog.recipe = recipe;
        return dialog;
    }
    
    // The system re-creates the fragment with the no-argument constructor, so the recipe is kept
    // in the saved state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The copy is parsed back by IniProfile(String) in onCreateDialog, so the round trip
        // depends on that constructor reading what toString writes.
        outState.putString("Recipe", recipe.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On re-creation newInstance is not called, and this saved text is the only source of the
        // recipe.
        if (savedInstanceState != null)
            recipe = new IniProfile(savedInstanceState.getString("Recipe"));

        // smart resources
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().getAttributes();

        // Called early so that _debuggable is set and the version is cached; the later call for
        // the version label returns the cached string.
        GetVersion();
        
        // Android accepts window features only before content is set, so this call must stay ahead
        // of setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // construct
        dialog.setContentView(R.layout.dialog_about);
        // Set transparent background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // report text
        _message = BuildMessage();

        // Chart first, then table; SetupTable reads _message, which was filled just above.
        SetupChart(dialog);

        SetupTable(dialog);

        // set text
        final TextView version = (TextView)dialog.findViewById(R.id.version);
        // The layout may lack a version view, in which case the label is skipped.
        if (version != null)
            version.setText(GetVersion());


        return dialog;
    }

    /**
     * Returns versionName + "." + versionCode, for example "1.2" and 34 give "1.2.34". If the
     * lookup fails the result is "", which is not treated as cached, so the next call tries again.
     */
    String GetVersion() {
        // not repeat
        if (!_version.isEmpty())
            return _version;
        // try to get
        String version = "";
        try
        {
            final Context context = getActivity().getApplicationContext();
            final String packageName = context.getPackageName();
            final PackageManager manager = context.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            // The ApplicationInfo flags are masked with FLAG_DEBUGGABLE; any set bit makes the app
            // count as debuggable.
            _debuggable = (0 != ((info.applicationInfo.flags) & ApplicationInfo.FLAG_DEBUGGABLE));
            version += info.versionName;
            version += "."+Integer.toString(info.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        // save
        _version = version;
        return version;
    }


    /**
     * Builds newline-separated lines of text from App.getText, adding some lines only when recipe
     * values allow it; SetupTable later turns each line into one table row.
     */
    String BuildMessage() {
        final Context context = getActivity().getApplicationContext();
        final Resources resources = getResources();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String GL_VENDOR = settings.getString("GL_VENDOR", "(unknown)");
        String GL_RENDERER = settings.getString("GL_RENDERER", "(unknown)");

        // default missing selections to 0
        if (recipe.getInt("", "$CI", -1) == -1)
            recipe.putString("", "$CI", "0");
        // -1 acts as the "absent" marker, so an existing value such as 0 or 3 is kept and only a
        // missing entry (or a stored -1) is set to "0".
        if (recipe.getInt("", "$PS", -1) == -1)
            recipe.putString("", "$PS", "0");
        if (recipe.getInt("", "$CS", -1) == -1)
            recipe.putString("", "$CS", "0");
        
        // rating box
        final int _Rating = recipe.getInt("","$Rating", 0);
        final String _RatingStar =recipe.getString("","$RatingStar", "");
        String mszText = "";
        mszText += App.getText(context, recipe, "", "dlg_rating_text0");
        mszText += "\n";

        final int RatingDay = recipe.getInt("","$RatingDay", 0);
        final String RatingBonus = recipe.getString("","$RatingBonus", "");
        
        // The extra line appears only from the second rating day on; 0 and 1 skip it.
        if (RatingDay >= 2) {
            mszText += App.getText(context, recipe, "", "dlg_rating_text1");
            mszText += "\n";
        }
        // The bonus line needs a non-empty $RatingBonus; the default "" leaves it out.
        if (!RatingBonus.isEmpty()) {
            mszText += App.getText(context, recipe, "", "dlg_rating_text2");
            mszText += "\n";
        }

        mszText += App.getText(context, recipe, "", "dlg_rating_text3");
        mszText += "\n";

        // whether it is a happy day
        final int HappyDay = recipe.getInt("","$HappyDay", 0);
        // Same threshold as RatingDay: 2 or more adds the line.
        if (HappyDay >= 2) {
            mszText += App.getText(context, recipe, "", "dlg_rating_text4");
            mszText += "\n";
        }

        // In SetupTable, " = " splits at index 1 into key " " and value " ", giving a blank spacer
        // row.
        mszText +=" = ";
        mszText += "\n";

        final int Lv0 = recipe.getInt("","$Lv0", 0);
        // Any non-zero $Lv0, including a negative one, adds the first status line.
        if (Lv0 != 0)
        {
            mszText += App.getText(context, recipe, "", "dlg_status_text0");
            mszText += "\n";
        }

        // No trailing newline is needed; split drops trailing empty strings anyway.
        mszText += App.getText(context, recipe, "", "dlg_status_text1");

        
        return mszText;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void Exit()
    {
        dismiss();
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by back press or an outside touch goes through Exit, which dismisses the
        // fragment.
        Exit();
    }

    public class ChartView extends View
    {
        public ChartView(Context context)
        {
            super(context);
        }
    }
    
    /**
     * Axis indices follow DialogAboutView's drawing order: 0 top (tree), 1 right (animal), 2
     * bottom (building), 3 left (flower). A missing recipe value reads as 0.
     */
    void SetupChart(Dialog dialog)
    {
        final int PlBu = recipe.getInt("", "$PlBu", 0);
        final int PlAn = recipe.getInt("", "$PlAn", 0);
        final int PlTr = recipe.getInt("", "$PlTr", 0);
        final int PlFl = recipe.getInt("", "$PlFl", 0);

        final Context context = dialog.getContext();
        // The cast needs R.id.chart in dialog_about to be a DialogAboutView; another view type
        // would throw ClassCastException.
        final DialogAboutView chart =(DialogAboutView)dialog.findViewById(R.id.chart);

        // setup graph parameter
        chart.setRange(8f);

        // Every axis gets the same band, 1.5 to 6.5 units, inside a half-width of 8 units set by
        // setRange(8f).
        chart.setRange(0, 1.5f, 6.5f);
        
        chart.setRange(2, 1.5f, 6.5f);
        
        chart.setRange(1, 1.5f, 6.5f);
        
        chart.setRange(3, 1.5f, 6.5f);

        // tree
        chart.setIcon(context, 0, R.drawable.chart_tree);
        chart.setValue(0, PlTr);
        // building
        chart.setIcon(context, 2, R.drawable.chart_building);
        chart.setValue(2, PlBu);
        // animal
        chart.setIcon(context, 1, R.drawable.chart_animal);
        chart.setValue(1, PlAn);
        // flower
        chart.setIcon(context, 3, R.drawable.chart_flower);
        chart.setValue(3, PlFl);
        
    }


    void SetupTable(Dialog dialog)
    {
        List<Pair<String, String>> listDataContent = new ArrayList<Pair<String, String>>();

        // Splits on CRLF or LF. An empty line becomes a (" ", " ") pair, so it still takes a row.
        for (String row : _message.split("\\r\\n|\\n"))
        {

            // find '='
            if (row.isEmpty()) {
                // create a empty data
                RowData = new Pair<String, String>(" ", " ");
            } else {
                // both left and right
                final int index = row.indexOf('=');
                // With no '=', the whole line becomes the key and the value is a single space.
                if (index < 0) {
                    final String key = row;
                    final String value = " ";
                    RowData = new Pair<String, String>(key, value);
                } else {
                    // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
                    final String key = row.substring(0, index);
                    final String value = row.substring(index + 1);
                    RowData = new Pair<String, String>(key, value);
                }
            }
            
            listDataContent.add(RowData);
        }    // inner

        TableLayout table = (TableLayout)dialog.findViewById(R.id.tableLayout);
        // load a background color of table
        int table_gray = dialog.getContext().getResources().getColor(R.color.table_gray);
        //
        int rowIndex = 0;
        for (Pair<String, String> data : listDataContent)
        {
            final String key = data.first;
            final String value = data.second;
            
            final LayoutInflater inflater = dialog.getLayoutInflater();
            // Inflated without a parent; the layout params are supplied when the row is added
            // below.
            TableRow row = (TableRow)inflater.inflate(R.layout.table_row, null);
            // get text and set
            TextView text = (TextView)row.findViewById(R.id.rowtext1);
            text.setText(key);
            text = (TextView)row.findViewById(R.id.rowtext2);
            text.setText(value);
            table.addView(row, new TableLayout.LayoutParams(MP, WC));

            // set a background color
            if ((rowIndex % 2) == 0)
            {
                // Rows 0, 2, 4 and so on get the gray background in both cells, striping the
                // table.
                text = (TextView)row.findViewById(R.id.rowtext1);
                text.setBackgroundColor(table_gray);
                text = (TextView)row.findViewById(R.id.rowtext2);
                text.setBackgroundColor(table_gray);
            }
            rowIndex++;
        }
    }
}
