/*
 * Holds the currently active offers as InfoEventArgs entries and finds them by their "o" tag,
 * compared ignoring case. When EnvironmentDataClass.prefOfertaOrden is nonzero, get and GetValores
 * show the list reversed, last added first, while buscarOrderIndex still reports physical
 * positions. debugOrders drops entries older than 45 seconds, and updateOrder restarts that clock
 * by restamping creationDate.
 */
package com.torvaro.satelital355.driver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ListServices
{

	/**
	 * Esta lista mantiene todos los servicios activos.
	 */
	public List<InfoEventArgs> servicesList;
	public int size()
	{
		return(servicesList.size());
	}
	public ListServices()
	{
		servicesList = new ArrayList<InfoEventArgs>();
	}
	/**
	 * Returns the position of the first element equal to item, and InfoEventArgs keeps identity
	 * equality, so re-adding the same object reports its earlier slot.
	 */
	public synchronized int AddTag(InfoEventArgs item) {
		try {
			if (servicesList.add(item)) {
				return servicesList.indexOf(item);
			} else {
				return -1;
			}
		} catch (Exception e)
		{
			return -1;
		}
	}

	public synchronized boolean buscarOrder(String val)
	{
		try{
			for (int i=0; i<servicesList.size(); i++)
			{
				if (servicesList.get(i).BuscarCampo("o").equalsIgnoreCase(val)) {
					return(true);
				}
			}
			return(false);
		} catch (Exception e)
		{
			return(false);
		}
	}

	public synchronized  InfoEventArgs buscarOrderVal(String val)
	{
		try{
			for (int i=0; i<servicesList.size(); i++)
			{
				if (servicesList.get(i).BuscarCampo("o").equalsIgnoreCase(val)) {
					return( servicesList.get(i));
				}
			}
			return null;
		} catch (Exception e)
		{
			return null;
		}
	}
	/**
	 * Returns the physical index i of the first match, whatever prefOfertaOrden is.
	 */
	public synchronized  int buscarOrderIndex(String val)
	{
		try{
			int tamArray = EnvironmentDataClass.listServices.servicesList.size();
			for (int i=0; i<tamArray; i++)
			{
				if (servicesList.get(i).BuscarCampo("o").equalsIgnoreCase(val)) {
					int posicion = (EnvironmentDataClass.prefOfertaOrden==0)? i : (tamArray - 1 - i);
					if (posicion >= 0) return(i); // esta es la posición real para estos registros :-)
				}
			}
			return -1;
		} catch (Exception e)
		{
			return  -1;
		}
	}

	public synchronized boolean updateOrder(String idOrder, InfoEventArgs torvaRo)
	{
		try{
			for (int i=0; i<servicesList.size(); i++)
			{
				// Every matching entry gets a new creationDate, which restarts its 45-second
				// expiry, and its tags are replaced by torvaRo's; the method returns false on
				// every path.
				if (servicesList.get(i).BuscarCampo("o").equalsIgnoreCase(idOrder)) {
					servicesList.get(i).creationDate = Calendar.getInstance();
					servicesList.get(i).listaMensajes.clear();
					servicesList.get(i).listaMensajes.addAll(torvaRo.listaMensajes);
				}
			}
			return false;
		} catch (Exception e)
		{
			return false;
		}
	}

	public synchronized boolean debugOrders() {
		try {
			return (idebugOrders());
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Esta función depura los order con 45000 ms o más de creados
	 */
	private synchronized  boolean idebugOrders() {
		try {
				// Removes the first expired entry and recurses to rescan; an entry created 50 s
				// ago gives diff 50000, which is at least 45000, so it is removed.
				for (int i = 0; i < servicesList.size(); i++) {
					Calendar creationDate = servicesList.get(i).creationDate;
					long diff = Math.abs(Calendar.getInstance().getTimeInMillis() - creationDate.getTimeInMillis());
					if (diff >= 45000) {
						// borro y me vuelvo a llamar :-)
						servicesList.remove(i);
						idebugOrders();
						return(true);
					}
				}
		} catch (Exception e) {
			return(false);
		}
		return(false);
	}

	public synchronized boolean borrarOrder(String valorOrder)
	{
		try {
			for (int i=0; i<servicesList.size(); i++) {
				// busco el orderCode para borrarlo
				if (servicesList.get(i).BuscarCampo("o").equalsIgnoreCase(valorOrder)) {
					// Stepping i back makes the loop recheck the slot that the next entry shifted
					// into, so every duplicate of the order is removed.
					servicesList.remove(i--); // borro esto ... pues :-)
				}
			}
			return (true);
		} catch (Exception e1) {
			return (false);
		}
	}

	public boolean bSayTTS(String idOfertaOrder)
	{
		try {
			InfoEventArgs info = buscarOrderVal(idOfertaOrder);
			if (info == null) return(false); // order no existe :-(
			// Speech is allowed once per order: the first call finds TTSDate null, stamps it,
			// raises TTSintentos to 1 and returns true, and every later call stops here.
			if (info.TTSintentos >= 1) return (false);
			Calendar ttsDate = info.TTSDate;
			Calendar now = Calendar.getInstance();
			if (ttsDate == null)
			{
				info.TTSDate = Calendar.getInstance();
				info.TTSintentos++;
				return (true); // digo que si hay que hablar y de una vez arranco el contador
			} else {
				long diff = Math.abs(now.getTimeInMillis()-ttsDate.getTimeInMillis());
				if (diff >= 10000) {
					info.TTSDate = Calendar.getInstance();
					info.TTSintentos++;
					return (true); // digo que si hay que hablar
				}
			}
			return false;
		} catch (Exception e) {
			return (false);
		}
	}

	public synchronized String[] GetValores()
	{
		try{
			String[] res = new String[servicesList.size()];
			int i=0;
			int posicionVirtual = servicesList.size()-1;
			for (InfoEventArgs tInf: servicesList )
			{
				if (EnvironmentDataClass.prefOfertaOrden==0) {
					res[i++] = tInf.BuscarCampo("a"); // este es el id System
				} else { // invierto el orden pues debo
					// Reversed fill: with three entries, the first stored goes to res[2] and the
					// last to res[0].
					res[posicionVirtual-i++] = tInf.BuscarCampo("a"); // este es el id System
				}
			}
			return res;
		} catch(Exception e )
		{
			return new String[0];
		}
	}

	public synchronized InfoEventArgs get(int i) {
		try {
			if (i <= servicesList.size()-1)
			{
				if (EnvironmentDataClass.prefOfertaOrden==0) {
					return servicesList.get(i);
				} else {
					// Maps a displayed index to storage, so with size 3, i = 0 reads element 2. A
					// negative i throws and is returned as null.
					int posicionVirtual = servicesList.size()-1-i;
					return servicesList.get(posicionVirtual);
				}
			} else {
				return null;
			}
		} catch (Exception e)
		{
			return null;
		}
	}
	public synchronized void clear()
	{
		try{
			servicesList.clear();
		} catch (Exception e1)
		{

		}
	}
}
