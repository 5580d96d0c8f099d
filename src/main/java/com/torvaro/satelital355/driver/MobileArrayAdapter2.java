/*
 * Builds each row of a service list from the InfoEventArgs at the same position in
 * EnvironmentDataClass.listServices, reading its fields by short keys such as "a", "n", "o" and
 * "s". An "offering" value of "1" shows the offer panel instead of the legacy panel, and the
 * buttons of both panels carry the order id as their tag, so click handlers can read the order
 * from the view. The icon, the offer-button text, the multi-destination block, the observations
 * and the font sizes all follow those fields and global settings. The night-mode flag chooses the
 * layout.
 */
package com.torvaro.satelital355.driver;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MobileArrayAdapter2 extends ArrayAdapter<String> {
	  private Context context;
	  private String[] values = null;
	  private InfoEventArgs listMessages = null;
	  
	  /**
	   * values only gives ArrayAdapter its row count; the row content is read from listServices at
	   * the same position.
	   */
	  public MobileArrayAdapter2(Context context, String[] values, InfoEventArgs list) {
	    super(context, R.layout.activity_mensajes, values);
	    this.context = context;
	    this.values = values;
	    this.listMessages = list;
	    
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  
		View rowView = null;
		try {
				
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		    // A new row is inflated on each call, using the night layout when bNightMode is set.
		    rowView = inflater.inflate((EnvironmentDataClass.bNightMode ? R.layout.servicelistnight : R.layout.servicelist), parent, false);
		    InfoEventArgs serv = EnvironmentDataClass.listServices.get(position);
		    
		    if(serv!=null){
		    	// The later equalsIgnoreCase and replace calls need these lookups to return
		    	// non-null strings; a null one raises a NullPointerException that goes to the
		    	// catch.
		    	String svAddress = serv.BuscarCampo("a");
		    	String svNeighbord = serv.BuscarCampo("n");
		    	String svIdOrder = serv.BuscarCampo("o");
		    	String svTiposerv = serv.BuscarCampo("m");
		    	String svvale = serv.BuscarCampo("v1");
		    	String serviceType = serv.BuscarCampo("s");
		    	String observaciones = serv.BuscarCampo("c");
		    	String tiempo = serv.BuscarCampo("r");
		    	
		    	final String offering = serv.BuscarCampo("offering");
		    	
		    	// Exactly one panel is visible: offering "1" shows legacyView2 and hides
		    	// legacyView, and any other value does the reverse.
		    	if(offering.equalsIgnoreCase("1")){
		    		// activa solo la de ofrecer
		    		View rowLegacy1 = rowView.findViewById(R.id.legacyView);
		    		rowLegacy1.setVisibility(View.GONE );
		    		View rowLegacy2 = rowView.findViewById(R.id.legacyView2);
		    		rowLegacy2.setVisibility(View.VISIBLE );
		    		
		    	}else{
		    		View rowLegacy1 = rowView.findViewById(R.id.legacyView);
		    		rowLegacy1.setVisibility(View.VISIBLE );
		    		View rowLegacy2 = rowView.findViewById(R.id.legacyView2);
		    		rowLegacy2.setVisibility(View.GONE );
		    		
		    	}
		    	
		    	TextView svOrigen = rowView.findViewById(R.id.address);
		    	TextView svDestino = rowView.findViewById(R.id.neighbord);
		    	TextView svObservacion = rowView.findViewById(R.id.observacion);
		    	
		    	TextView svO = rowView.findViewById(R.id.svOrigen);
		    	svO.setText(serv.BuscarCampo("offeringOrigen"));
		    	TextView svD = rowView.findViewById(R.id.svDestino);
		    	svD.setText(serv.BuscarCampo("offeringDestino"));
		    	Button svC1 = rowView.findViewById(R.id.offerService1);
		    	svC1.setText(serv.BuscarCampo("offeringCosto"));
		    	// All four offer buttons hold the same order id as tag, as do the legacy button
		    	// and legacyView below.
		    	svC1.setTag(svIdOrder);
		    	
		    	svC1 = rowView.findViewById(R.id.offerServiceO1);
		    	svC1.setText(serv.BuscarCampo("offeringCosto1"));
		    	svC1.setTag(svIdOrder);
		    	svC1 = rowView.findViewById(R.id.offerServiceO2);
		    	svC1.setText(serv.BuscarCampo("offeringCosto2"));
		    	svC1.setTag(svIdOrder);
		    	svC1 = rowView.findViewById(R.id.offerServiceO3);
		    	svC1.setText(serv.BuscarCampo("offeringCosto3"));
		    	svC1.setTag(svIdOrder);
		    	
		    	
		    	
		    	// Set de multidestinos
		    	String multidest = serv.BuscarCampo("multidest");
		    	// An empty multidest hides its view. Otherwise ";;" becomes a line break and "||"
		    	// becomes U+0F1C, so "A||1;;B||2" shows as A, U+0F1C, 1 on one line and B, U+0F1C,
		    	// 2 on the next.
		    	if(EnvironmentDataClass.checkStringEmpty(multidest)){
		    		TextView svM = rowView.findViewById(R.id.svMultidest);
		    		svM.setText("");
		    		svM.setVisibility(View.GONE);
		    		
		    	}else{
		    		
		    		String multidestLine = multidest.replace(";;", "\r\n");
		    		multidestLine = multidestLine.replace("||", "\u0f1c"); // cambia caracter separador
		    		
		    		TextView svM = rowView.findViewById(R.id.svMultidest);
		    		svM.setText(multidestLine);
		    		svM.setVisibility(View.VISIBLE);
		    		
		    	}
		    	
		    	ImageView imageView = rowView.findViewById(R.id.logo);
		    	// setea el id orden al boton (Boton de tecnologia antigua que muestra los minutos)
		    	Button bOffer = rowView.findViewById(R.id.offerService);
		    	bOffer.setTag(svIdOrder);
		    	rowView.findViewById(R.id.legacyView).setTag(svIdOrder);
		    	
		    	
		    	// Tiempo de limite para ofertar
		    	if(serviceType.equalsIgnoreCase("3")){
		    			// For service type "3" the button reads Reserva. For other types, when
		    			// iISTiempoDefectoEnOferta is positive, r "1" gives 8 min, "2" gives 10
		    			// min and any other value 15 min; when it is not positive the label is
		    			// blank.
		    			bOffer.setText("Reserva");
		    			
		    	} else {
		    		
		    		if(EnvironmentDataClass.iISTiempoDefectoEnOferta>0){
			    		if(tiempo.equalsIgnoreCase("1")){
			    			bOffer.setText("8 min");
			    		}else if(tiempo.equalsIgnoreCase("2")){
			    			bOffer.setText("10 min");
			    		}else{
			    			bOffer.setText("15 min");
			    		}
		    		}else
		    			bOffer.setText("");
		    	}
		    	
		    	// Both "; " and a bare ";" turn into line breaks, so "X; Y;Z" becomes "X \nY \nZ".
		    	// The two-character form is replaced first, so it does not leave an extra space at
		    	// the start of the next line.
		    	svNeighbord = svNeighbord.replace("; ", " \n");
		    	svNeighbord = svNeighbord.replace(";", " \n");
		    	
		    	svOrigen.setText(svAddress);
		    	svDestino.setText(svNeighbord);
		    	
		    	// bBigFont 1 sets the origin to 20dip and the destination to 25dip, and 2 sets
		    	// them to 25 and 30; other values keep the layout sizes.
		    	if(EnvironmentDataClass.bBigFont==1 ){
		    		
		    		svOrigen.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
		    		svDestino.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
		    	}else if(EnvironmentDataClass.bBigFont==2){
		    		
		    		svOrigen.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
		    		svDestino.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
		    		
		    	}
		    	
		    	// A non-empty v1 prefixes the destination with (VALE) and sets the check icon. The
		    	// service-type chain below replaces that icon in every case except type "1" with m
		    	// "1", the only branch that sets no icon.
		    	if(!EnvironmentDataClass.checkStringEmpty(svvale))
		    		svDestino.setText("(VALE) " + svNeighbord);
		    	
		    	// establecer logo descriptivo de tipo de servicio
		    	if(!EnvironmentDataClass.checkStringEmpty(svvale)){
		            imageView.setImageResource(R.drawable.bankcheck);
		    	}
		    	if(serviceType.equals("1")){
		    		// taxi
		    		if(svTiposerv.equals("1")){
		    			// sin cambio de icono
		    		}else if(svTiposerv.equals("2")){
		                imageView.setImageResource(R.drawable.bag);
		    		}else if(svTiposerv.equals("4")||svTiposerv.equals("5")){
		                imageView.setImageResource(R.drawable.truc);
		    		}else{
		                imageView.setImageResource(R.drawable.icon47);
		    		}
		    	}
		    	else if(serviceType.equals("2")){
		    		// mensajeria
		            imageView.setImageResource(R.drawable.courier);
		    	}
		    	else if(serviceType.equals("3")){
		    		// RESERVA
		            imageView.setImageResource(R.drawable.alarmclock);
		    	}
		    	else if(serviceType.equals("4")){
		            imageView.setImageResource(R.drawable.airport);
		    	}
		    	else if(serviceType.equals("5")){
		    		// FAVORES
		            imageView.setImageResource(R.drawable.important);
		    	}
		    	else if(serviceType.equals("6")){
		            imageView.setImageResource(R.drawable.clothing);
		    	}
		    	else if(serviceType.equals("10")){
		    		// RED CAMINO
		            imageView.setImageResource(R.drawable.road);
		    	}else
		                imageView.setImageResource(R.drawable.important);
		    	
		    	// A non-empty observation fills both the legacy view and the offer-panel view, and
		    	// an empty one hides both.
		    	if(!EnvironmentDataClass.checkStringEmpty(observaciones)){
		    		svObservacion.setVisibility(View.VISIBLE);
		    		svObservacion.setText(observaciones);
		    		TextView svObservacionOferta = rowView.findViewById(R.id.svObservacion);
		    		svObservacionOferta.setVisibility(View.VISIBLE);
		    		svObservacionOferta.setText(observaciones);
		    	}
		    	else{
		    			svObservacion.setVisibility(View.GONE);
		    			
		    			TextView svObservacionOferta = rowView.findViewById(R.id.svObservacion);
		    			svObservacionOferta.setVisibility(View.GONE);
		    	}
		    	
		    	// si es el item fachada quitar los botones de ofertar
		    	if(serv.ofertado==1){
		    		
		    		// Rows with ofertado 1 lose legacyView3 and the offerService1 button, so they
		    		// show no controls for placing an offer.
		    		View rowLegacy3 = rowView.findViewById(R.id.legacyView3);
		    		rowLegacy3.setVisibility(View.GONE);
		    		
		    		Button bOffer1 = rowView.findViewById(R.id.offerService1);
		    		bOffer1.setVisibility(View.GONE);
		    		
		    	}
		    	
		    	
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
