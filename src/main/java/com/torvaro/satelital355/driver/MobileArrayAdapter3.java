/*
 * Builds list rows from the InfoEventArgs at the same position in
 * EnvironmentDataClass.listServices, inflating habituallist for each one. Each row shows the desc
 * and moviles fields, an optional fecha line and an icon chosen by the img field. The row's button
 * carries the idorder field as its tag, so a click handler can read it from the view.
 */
package com.torvaro.satelital355.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MobileArrayAdapter3 extends ArrayAdapter<String> {
	  private Context context;
	  
	  
	  /**
	   * values only sets how many rows the list has; the row content is read from listServices at
	   * the same position.
	   */
	  public MobileArrayAdapter3(Context context, String[] values) {
	    super(context, R.layout.habituallist, values);
	    this.context = context;
	    
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  
		  View rowView = null;
		  try {
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		    rowView = inflater.inflate(R.layout.habituallist, parent, false);
		    InfoEventArgs serv = EnvironmentDataClass.listServices.get(position);
		    
		    if(serv!=null){
		    	String svImg = serv.BuscarCampo("img");
		    	String svAddress = serv.BuscarCampo("desc");
		    	String svFecha = serv.BuscarCampo("fecha");
		    	String moviles = serv.BuscarCampo("moviles");
		    	String svIdOrder = serv.BuscarCampo("idorder");
		    	
		    	TextView svOrigen = rowView.findViewById(R.id.address);
		    	TextView svDestino = rowView.findViewById(R.id.neighbord);
		    	TextView svDate = rowView.findViewById(R.id.observacion);
		    	
		    	ImageView imageView = rowView.findViewById(R.id.logo);
		    	// setea el id orden al boton (Boton de tecnologia antigua que muestra los minutos)
		    	Button bOffer = rowView.findViewById(R.id.offerService);
		    	bOffer.setTag(svIdOrder);
		    	
		    	
		    	svOrigen.setText(svAddress);
		    	svDestino.setText(moviles);
		    	
		    	// img "0", "1" and "2" pick specific icons, and any other non-null value gets the
		    	// warning icon.
		    	if(svImg.equals("0")){
		                imageView.setImageResource(R.drawable.icon39);
		    	}else if(svImg.equals("1")){
		                imageView.setImageResource(R.drawable.mensajes);
		    	}else if(svImg.equals("2")){
		                imageView.setImageResource(R.drawable.usermarker16);
		    	}else
		                imageView.setImageResource(R.drawable.dialogwarning);
		    	
		    	// The date line appears only when fecha is non-empty; View.GONE removes it from
		    	// the layout, so rows without a date take no space for it.
		    	if(!EnvironmentDataClass.checkStringEmpty(svFecha)){
		    		svDate.setVisibility(View.VISIBLE);
		    		svDate.setText(svFecha);
		    		
		    	}else
		    			svDate.setVisibility(View.GONE);
		    	
		    }
		     
		    return rowView;

		}  catch (Exception ex) {
			// Any exception shows its message in a dialog and returns the row as far as it was filled.
			EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
			EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayAdapter3 getView() Exception: " + ex.getMessage());
			return rowView;
		}

	  }
}
