/*
 * ArrayAdapter that shows SpeedResult rows in a list and exports them as CSV. getView fills a
 * results row with the date as HTML, the latency text and the download and upload speeds with two
 * decimals, in kbps or divided by 1000 for Mbps depending on the unit given at construction. toCsv
 * writes a header and one toCsvRow line per result. The adapter keeps its own reference to the
 * list handed to the superclass, so both share one list.
 */
package eu.garvivik.mybroadband;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class SpeedResultsAdapter extends ArrayAdapter<SpeedResult> {

  /**
   * The same list object given to super; clear() and getView work on it directly.
   */
  private ArrayList<SpeedResult> results;
  private long speedUnit;
  Context context;

  public SpeedResultsAdapter(Context context, int listSignalsRow, ArrayList<SpeedResult> objects, long speedUnit) {
    super(context, listSignalsRow,objects);

    this.results=objects;
    this.speedUnit = speedUnit;
    this.context = context;
  }


  /*
  * get all results as a comma delimited CSV string with a header line
  * */
  public String toCsv() {
    // Column order here must match the fields toCsvRow writes, with "signal" being
    // connectionCode/10.
    String out = "id,date,download,upload,latency,network name,connection type,signal,lat,lon";
    out+=System.getProperty("line.separator");
    SpeedResult item;
    for (int i = 0; i < results.size(); i++) {
      item = results.get(i);
      out+=item.toCsvRow();
      out+=System.getProperty("line.separator");
    }

    return out;
  }

  @Override
  public void clear() {
    // Empties the shared list itself and then notifies the view so it redraws empty.
    results.clear();
    notifyDataSetChanged();
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    // Recycled rows are reused; a new one is inflated without a parent, so the root layout params
    // from the XML are not applied.
    if (v == null) {
      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = vi.inflate(R.layout.results_list_item, null);
    }
    // A position past the end of the list returns the view without filling it.
    if (results.size()>position) {
      SpeedResult item = results.get(position);
      if (item != null) {
        TextView dateTxt = (TextView) v.findViewById(R.id.results_item_date_txt);
        TextView pingTxt = (TextView) v.findViewById(R.id.results_item_ping_txt);
        TextView downTxt = (TextView) v.findViewById(R.id.results_item_download_txt);
        TextView upTxt = (TextView) v.findViewById(R.id.results_item_upload_txt);

        // alternate colors
        if (position % 2 == 0) {
          v.setBackgroundResource(R.drawable.results_row);
        } else {
          v.setBackgroundResource(R.drawable.results_row_alternate);
        }

        if(dateTxt != null) {
          dateTxt.setText(Html.fromHtml(item.getDateHtml()));

        }
        if(pingTxt != null) {
          pingTxt.setText(item.getLatencyText());
        }
        if(downTxt != null) {
          DecimalFormat df2 = null;
          DecimalFormatSymbols otherSymbols = null;
          // The pattern "0.00" with a '.' separator gives two decimals in any locale: 12345.678
          // kbps in Mbps is 12.345678, shown as "12.35".
          df2 = new DecimalFormat("0.00");
          otherSymbols = new DecimalFormatSymbols();
          otherSymbols.setDecimalSeparator('.');
          df2.setDecimalFormatSymbols(otherSymbols);
          // A unit other than the two codes leaves the download text unchanged, which in a
          // recycled row is the previous row's value.
          if(speedUnit == AppPrefs.SPEED_KBPS) {
            downTxt.setText(df2.format(item.getDownload()));
          } else if(speedUnit == AppPrefs.SPEED_MBPS) {
            downTxt.setText(df2.format(item.getDownload()/1000));
          }

        }
        if(upTxt != null) {
          DecimalFormat df2 = null;
          DecimalFormatSymbols otherSymbols = null;
          df2 = new DecimalFormat("0.00");
          otherSymbols = new DecimalFormatSymbols();
          otherSymbols.setDecimalSeparator('.');
          df2.setDecimalFormatSymbols(otherSymbols);
          if(speedUnit == AppPrefs.SPEED_KBPS) {
            upTxt.setText(df2.format(item.getUpload()));
          } else if(speedUnit == AppPrefs.SPEED_MBPS) {
            upTxt.setText(df2.format(item.getUpload()/1000));
          } else {
            // Returning here has the same effect as falling through, since nothing else in the row
            // is set after the upload field.
            return v;
          }
        }

      }
    }
    return v;
  }



}
