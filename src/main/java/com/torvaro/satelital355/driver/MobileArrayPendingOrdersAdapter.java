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

/**
 * Pending orders come from the JSONArray by position, and values only sets the row count. The log
 * text reuses the passengers adapter name.
 */
public class MobileArrayPendingOrdersAdapter extends ArrayAdapter<String> {
	  private Context context;
	  private String[] values = null;
	  private JSONArray listMessages = null;
	  
	  public MobileArrayPendingOrdersAdapter(Context context, String[] values, JSONArray list) {
	    super(context, R.layout.pendingorders, values);
	    
	    EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter Create()");
	    
	    this.context = context;
	    this.values = null;
	    this.listMessages = null;
	    this.values = values;
	    this.listMessages = list;
	    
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
		     
		    // A null or empty array yields the inflated layout with its defaults.
		    if(listMessages!=null && listMessages.length()>0){
			    
			    EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 1");
				 // getJSONObject throws JSONException when the position is out of range or the
				 // element is not an object. The catch below handles that.
				 JSONObject serv = this.listMessages.getJSONObject(position); 
				 
				 if(serv==null)
		    		return rowView;
		    	
				 EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 2");
		    	// "idOrder" must be integer text. When it is absent, optString gives "" and
		    	// parseInt throws. The image tag is a boxed Integer.
		    	int idRiders = Integer.parseInt(serv.optString("idOrder").toString());
		    	String nombre = serv.optString("nombre").toString();
		    	String direccion = serv.optString("direccion").toString();
		    	String observacion = serv.optString("observacion").toString();
		    	String destino = serv.optString("destino").toString();
		    	String reserva = serv.optString("reserva").toString();
		    	String costo = serv.optString("costo").toString();
		    	String formapago = serv.optString("formaPago").toString();
		    	
		    	EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 3");
		    	
		    	TextView etAddress = (TextView) rowView.findViewById(R.id.address);
		    	TextView etNombre = (TextView) rowView.findViewById(R.id.nombre);
		    	TextView etObservacion = (TextView) rowView.findViewById(R.id.observacion);
		    	TextView etCosto = (TextView) rowView.findViewById(R.id.costo);
		    	TextView etFormaPago = (TextView) rowView.findViewById(R.id.formaPago);
				 
		    	
		    	EnvironmentDataClass.debugString("InfoT@xi Satelital", "MobileArrayPassengersAdapter step 4");
		    	
		    	ImageView rowImgButton = (ImageView) rowView.findViewById(R.id.offerService2);
		    	rowImgButton.setTag(idRiders);
		    	
		    	etAddress.setText(direccion);
		    	etNombre.setText(nombre);
		    	// Absent fields come back from optString as "", so reserva "X" with no observacion
		    	// shows "X - ".
		    	etObservacion.setText(reserva + " - " + observacion);
		    	etCosto.setText(costo);
		    	// No space follows the colon, e.g. "Pago:Efectivo".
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
