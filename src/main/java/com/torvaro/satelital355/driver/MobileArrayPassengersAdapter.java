/*
 * Turns a JSONArray of passengers into list rows. Each row inflates servicepax, shows the entry's
 * nombre, direccion and observacion, and stores the parsed numeric id as its button's tag. The
 * values array only gives ArrayAdapter its row count, while the content comes from the JSON array
 * at the same position. Each step is written to the debug log to trace where row building stops.
 */
package com.torvaro.satelital355.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileArrayPassengersAdapter extends ArrayAdapter<String> {
	  private Context context;
	  private String[] values = null;
	  private JSONArray passengers = null;
	  
	  public MobileArrayPassengersAdapter(Context context, String[] values, JSONArray list) {
	    super(context, R.layout.servicepax, values);
	    
	    EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter Create()");
	    
	    this.context = context;
	    this.values = values;
	    this.passengers = list;
	    
	    EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter Create() end");
	    
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  
		View rowView = null;
		try {
			
			EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter getView()");
			
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
		    EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter getView() inflate");
		    
		    rowView = inflater.inflate(R.layout.servicepax, parent, false);
		     
		    // A null or empty array leaves the inflated row blank and only writes a log line.
		    if(passengers!=null && passengers.length()>0){
			    
			    EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 1");
				 // getJSONObject throws a JSONException when position is past the end of the array
				 // or the element is not an object. That goes to the catch, so a values array
				 // longer than passengers gives rows that report an error.
				 JSONObject serv = this.passengers.getJSONObject(position); 
				 
				 if(serv==null)
		    		return rowView;
		    	
				 EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 2");
		    	// The id is read as text and parsed: "17" gives 17, while a missing or non-numeric
		    	// id makes parseInt throw, and the row goes to the catch.
		    	int idRiders = Integer.parseInt(serv.optString("id"));
		    	String nombre = serv.optString("nombre");
		    	String direccion = serv.optString("direccion");
		    	String observacion = serv.optString("observacion");
		    	
		    	EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 3");
		    	
		    	TextView etAddress = rowView.findViewById(R.id.address);
		    	TextView etNombre = rowView.findViewById(R.id.nombre);
		    	TextView etObservacion = rowView.findViewById(R.id.observacion);
		    	
		    	EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 4");
		    	
		    	Button bOffer = rowView.findViewById(R.id.offerService);
		    	// The tag is an Integer here, unlike the String order tags in the service
		    	// adapters, so a click handler must read it back as a number.
		    	bOffer.setTag(idRiders);
		    	
		    	etAddress.setText(direccion);
		    	etNombre.setText(nombre);
		    	etObservacion.setText(observacion);
		    	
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
