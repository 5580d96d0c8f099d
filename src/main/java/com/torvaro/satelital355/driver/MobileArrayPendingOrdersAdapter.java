/*
 * Turns a JSONArray of pending orders into list rows built from the pendingorders layout. Each row
 * shows nombre, direccion, costo, a payment line and reserva joined with observacion. The parsed
 * idOrder becomes the tag of the row's image button. The row count comes from the values array
 * given to ArrayAdapter, and the content from the JSON array at the same position. Each step is
 * written to the debug log to trace where row building stops.
 */
package com.torvaro.satelital355.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileArrayPendingOrdersAdapter extends ArrayAdapter<String> {
	  private Context context;
	  private String[] values = null;
	  private JSONArray pendingOrders = null;
	  
	  public MobileArrayPendingOrdersAdapter(Context context, String[] values, JSONArray list) {
	    super(context, R.layout.pendingorders, values);
	    
	    EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter Create()");
	    
	    this.context = context;
	    this.values = values;
	    this.pendingOrders = list;
	    
	    EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter Create() end");
	    
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  
		View rowView = null;
		try {
			
			EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter getView()");
			
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
		    EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter getView() inflate");
		    
		    rowView = inflater.inflate(R.layout.pendingorders, parent, false);
		     
		    // A null or empty array leaves the row as inflated, with no text, and only writes a
		    // log line.
		    if(pendingOrders!=null && pendingOrders.length()>0){
			    
			    EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 1");
				 // getJSONObject throws when position is past the end of the array or the element
				 // is not an object, and that goes to the catch. values must therefore not be
				 // longer than pendingOrders if every row is to fill.
				 JSONObject serv = this.pendingOrders.getJSONObject(position); 
				 
				 if(serv==null)
		    		return rowView;
		    	
				 EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 2");
		    	// idOrder must be an integer string: "305" gives 305, while a missing or
		    	// non-numeric value makes parseInt throw before any view is filled.
		    	int idOrder = Integer.parseInt(serv.optString("idOrder"));
		    	String nombre = serv.optString("nombre");
		    	String direccion = serv.optString("direccion");
		    	String observacion = serv.optString("observacion");
		    	String destino = serv.optString("destino");
		    	String reserva = serv.optString("reserva");
		    	String costo = serv.optString("costo");
		    	String formapago = serv.optString("formaPago");
		    	
		    	EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 3");
		    	
		    	TextView etAddress = rowView.findViewById(R.id.address);
		    	TextView etNombre = rowView.findViewById(R.id.nombre);
		    	TextView etObservacion = rowView.findViewById(R.id.observacion);
		    	TextView etCosto = rowView.findViewById(R.id.costo);
		    	TextView etFormaPago = rowView.findViewById(R.id.formaPago);
				 
		    	
		    	EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 4");
		    	
		    	ImageView rowImgButton = rowView.findViewById(R.id.offerService2);
		    	rowImgButton.setTag(idOrder);
		    	
		    	etAddress.setText(direccion);
		    	etNombre.setText(nombre);
		    	// reserva and observacion are joined by " - ", so reserva "R1" and observacion
		    	// "Gate" show as "R1 - Gate".
		    	etObservacion.setText(reserva + " - " + observacion);
		    	etCosto.setText(costo);
		    	// No space follows the colon, so formaPago "cash" shows as "Pago:cash".
		    	etFormaPago.setText("Pago:" + formapago);
		    	
		    	EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 5");
		    	
		     }else{
		    	 	EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter array is null");
		     }
		    
		    return rowView;
		    
		    

		}  catch (Exception ex) {
			// Any exception shows its message in a dialog and returns the row as far as it was filled.
			EnvironmentDataClass.ShowDialog2(context, ex.getMessage(), true);
			EnvironmentDataClass.debugString("InfoT@xi Satelital", "AsyncTask validarValeAT() onProgressUpdate Exception: " + ex.getMessage());
			return rowView;
		}



	  }
}
