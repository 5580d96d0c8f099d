package com.torvaro.satelital355.driver;

import java.io.Serializable;
import java.util.Calendar;

/**
  * Estos son los campos que son necesarios para el servicio.
  */
public class InfoServiceData implements Serializable
{
	/**
	 * The class is Serializable, so renaming, removing or retyping any field changes the
	 * serialized form.
	 */
	public String address;
	public String addressProcessed;
	public String barrio;
	public String confirmation;
	public String telephone;
	public String offeringInfo;
	public String multidest;
	public Calendar creationDate;
	/**
	 * The defaults of 0 for idOrder, idZona, lat and lng cannot be told apart from real zero
	 * values.
	 */
	public long idOrder;
	public Float lat;
	public Float lng;
	/**
	 * vmin es el valor mínimo de la oferta
	 */
	public Float vmin;
	/**
	 * max es el valor máximo de la oferta
	 */
	public Float vmax;
	/**
	 * idZona es el id zona base :-)
	 */
	public int idZona;
	/**
	 * banderaGeocoded: indica si se ha llamado a geocoder para convertir address en lat,lng
	 */
	public boolean bGeocoded;
	/**
	 * campo extra 0,1,2,3,4,5,6,7
	 */
	public String m0;
	public String m1;
	public String m2;
	public String m3;
	public String m4;
	public String m5;
	public String m6;
	public String m7;
	/**
	 * observación
	 */
	public String observacion;
	/**
	 * referencia
	 */
	public String referencia;
	/**
	 * estado del servicio ofertado -1 --> nada - 0 --> A tiempo de empezar el servicio - 1 --> no alcanza a tiempo
	 */
	public int state;
	/**
	 * tiempo de llegada en minutos
	 */
	public int tiempo;
	/**
	 * alFrente: el vehículo está frente al punto de recogida
	 */
	public int alFrente;
	/**
	 * bVisualizado --> Si o no
	 */
	public int bVisualized;
	/**
	 * tipoServicio: es el tipo de servicio id
	 */
	public String tipoServicio;
	/**
	 * tipoServicioDesc : Es la descripción
	 */
	public String tipoServicioDesc;
	/**
	 * movilType: el tipo de móvil
	 */
	public String movilType;
	/**
	 * movilTypeDesc: es la descripción del tipo de móvil
	 */
	public String movilTypeDesc;
	/**
	 * pasajero
	 */
	public String pax;
	/**
	 * este campo maneja la posibilidad de usar solicitud de pin x unidad
	 */
	public String bValePinXVale;
	/**
	 * destino: para un trayecto
	 */
	public String destino;
	/**
	 * destinoRef: Punto de referencia donde recoger destino
	 */
	public String destinoRef;
	/**
	 * destinoLat & Long: Coordenadas de destino
	 */
	public Float destinoLat;
	public Float destinoLong;
	/**
	 * username: campo nuevo para identificar el usuario que pide el servicio
	 */
	public String username;
	/**
	 * campos para destino múltiple
	 * la tupla para destino múltiple cada campo se divide en valorSlot<ordinal>_<identificador>
	 * <identificador>
	 *      'd' --> direccion
	 *      'r' --> referencia
	 *      'l'  --> coordenadas, se agrupa en campos 1 de 0 a 3 el entero, 4 a x la fraccion
	 */
	public String v1;
	public String v2;
	public String v3;
	public String v4;
	public String v5;
	public String v6; // este campo es para decirme que movil está asignado para mis propios cálculos de destino múltiple <-- PARA MI
	/*
		CAU: # <valor_uno> | <valor_dos>  | <valor_tres> | <valor_cuatro>
         v1 : # de usuarios            <--- Cuantas personas e indica disponibilidad para usuarios
                                            El eslabón que envía esta respuesta debe indicar el # de usuarios que maneja de soporte.
		 v2 : Tamaño de maleta			<-- es el tamaño de maleta de equipaje de viaje
						0 ninguna maleta
						1 menor de 20"
						2 mayor o igual a 20 y menor de 24"
						3 mayor de 24"
		v3 : Tamaño maleta de mano   <-- Es el tamaño de maleta de equipaje de mano
						0 muy pequeño como bolso de mano o morral de gimnasio (pequeño), equipaje de mano que se permite por parte de las aerolineas .)
						1 pequeño (un rollito autorizado para equipaje de mano )
						2 mediano tamaño hasta 25 libras
						3 grande equipaje de mano de tamaño mayor a 25 libras
		v4 : Aerolínea A1 B2 U3 Vuelo 9999     <-- Es el vuelo
	 */
	public String v8;  // usado para cantidad de usuarios de forma básica :-)
	public String v9;  // usado para leer el estado del destino múltiple
	public String strAirline;   // <-- es el nombre de la aerolínea
	public String strVuelo; //  <--- Es el código y número de vuelo
	public String numUsuarios;  // <-- num usuarios
	public String numMaletas;  // <-- valor soporte maleta
	public String numEquipajeMano; // <-- equipaje mano
	public String nota;  //  <-- Se indica la nota
	public String r1;  // <-- Se registra el rol del usuario rating1 por completar
	public String r2;  // <-- Se registra el rol del usuario rating2 no informa
	public String pago;
	public String tipoPago;
	public String p1;
	/**
	 * lastRating is a primitive float, unlike the boxed coordinates, so it can never be null.
	 */
	public float lastRating;
	public String wazeAddr;
	public int lastPax;
	/**
	 * Calculos para bloquear y grabar pago
	 */
	public Double tmpValeUnid;
	public Double tmpValeExtras;
	public Double tmpValePeajes;
	public Double tmpValeTotal;
	/**
	 * Cadena para saber en dónde se asignó el carro
	 */
	public String zonaGPS;
	/**
	 * Every String field starts non-null, and every boxed Float and Double starts at zero.
	 * Comparing, concatenating or unboxing fields of a fresh object therefore never meets null.
	 */
	public InfoServiceData()
	{
		address = "";
		addressProcessed="";
		barrio="";
		telephone="";
		confirmation="";
		offeringInfo="";
		multidest = "";
		// The creation time is taken when this object is built.
		creationDate = Calendar.getInstance();
		idOrder = 0;
		idZona = 0;
		lat = 0.0f;
		lng = 0.0f;
		m0="";
		m1="";
		m2="";
		m3="";
		m4="";
		m5="";
		m6="";
		m7="";
		observacion="";
		referencia="";
		// -1 is the "nada" state from the field comment, kept apart from 0 and 1.
		state = -1;
		tiempo=0;
		alFrente=0;
		bVisualized=0;
		tipoServicio="";
		tipoServicioDesc="";
		movilType="";
		movilTypeDesc="";
		username="";
		this.v1 = "";
		this.v2 = "";
		this.v3 = "";
		this.v4 = "";
		this.v5 = "";
		// Unlike v1 to v5, v6 starts at "0" rather than empty.
		this.v6 = "0";
		this.v8 = "1"; // cantidad usuarios por defecto
		this.v9 = "0"; // no se ha tomado lectura aún
		strAirline = "";
		strVuelo = "";
		numUsuarios="";
		numMaletas="";
		numEquipajeMano="";
		nota="";
		// Both ratings start as "0" rather than empty. lastPax starts at 1, as does the user count
		// in v8.
		r1="0";
		r2="0";
		lastRating=0.0f;
		lastPax = 1;
		pago="";
		tipoPago="";
		vmin = 0.0f;
		vmax = 0.0f;
		p1="";
		wazeAddr = "";
		zonaGPS = "";
		pax="";
		// The pin-per-voucher flag starts as "0", not empty.
		bValePinXVale="0";
		destino  = "";
		destinoRef = "";
		destinoLat = 0.0f;
		destinoLong = 0.0f;
		tmpValeUnid = 0.0;
		tmpValeExtras = 0.0;
		tmpValePeajes = 0.0;
		tmpValeTotal = 0.0;
	}
}
