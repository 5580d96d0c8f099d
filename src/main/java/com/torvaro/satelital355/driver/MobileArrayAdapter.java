/*
 * Fills a list with one row per position, taking each row's text and icon from the TagTorvaRo that
 * the InfoEventArgs returns for that position, not from the string array. The icon is chosen by
 * the tag's strfield code, and the text size follows the global bBigFont setting.
 */
package com.torvaro.satelital355.driver;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MobileArrayAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  private final String[] values;
	  private final InfoEventArgs listMessages;
	  
	  public MobileArrayAdapter(Context context, String[] values, InfoEventArgs list) {
	    super(context, R.layout.activity_mensajes, values);
	    this.context = context;
	    this.values = values;
	    this.listMessages = list;
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is inflated on every call, and convertView is never reused.
	    View rowView = inflater.inflate(R.layout.activity_mensajes, parent, false);
	    TextView textView = rowView.findViewById(R.id.label);
	    ImageView imageView = rowView.findViewById(R.id.logo);
	    TagTorvaRo v = listMessages.GetTagPosicion(position);
		
		textView.setText(v.strvalue);
		

		// Codes "0", "1" and "2" pick specific icons, and any other non-null code gets the warning
		// icon; a null strfield throws here.
		if(v.strfield.equals("0"))
			imageView.setImageResource(R.drawable.icon39);
		else if(v.strfield.equals("1"))
		     imageView.setImageResource(R.drawable.mensajes3);
		else if(v.strfield.equals("2"))
		     imageView.setImageResource(R.drawable.person);
		else
			imageView.setImageResource(R.drawable.dialogwarning);
		
        // bBigFont 1 gives 20dip and 2 gives 25dip; any other value keeps the size from the
        // layout.
        if(EnvironmentDataClass.bBigFont==1){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        }else if(EnvironmentDataClass.bBigFont==2){
        	textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
            
        }
        
	    return rowView;
	  }
}
