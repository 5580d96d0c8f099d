package com.torvaro.satelital355.driver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Esta clase contiene la lista de Mensajes.
 */
public class InfoEventArgs {
	public String data = "";
	public List<TagTorvaRo> listaMensajes = new ArrayList<TagTorvaRo>();
	public Calendar creationDate;
	/**
	 * TTSDate: Fecha en que se invocó TTS por última vez
	 */
	public Calendar TTSDate  = null;
	/**
	 * TTSintentos: número de veces que se ha invocado TTS para este evento
	 */
	public int TTSintentos=0;
	/**
	 * esta variable indica que hay mensajes nuevos
	 */
	public int hasNewMessages = 0;
	/**
	 * bit ofertado para saber si esta oferta se muestra o no
	 */
	public int ofertado=0;
	/**
	 * bit para saber si esta oferta se visualizo o no
	 */
	public int shown=0;
	public InfoEventArgs()
	{
		creationDate = Calendar.getInstance();
	}
	/**
	 * Returns the trimmed value of the first tag whose field matches, ignoring case. A missing
	 * field and an empty value both give "".
	 */
	public String BuscarCampo(String campoBuscar)
	{
		for (TagTorvaRo ti: listaMensajes)
		{
			if (ti.strfield.equalsIgnoreCase(campoBuscar)) return ti.strvalue.trim();
		}
		return "";
	}

	public String GetValorPosicion(int iposition)
	{
		try{
			TagTorvaRo t = listaMensajes.get(iposition);
			return t.strvalue;
		} catch(Exception e )
		{
			return "";
		}
	}
	/**
	 * Never returns null: an index out of range gives a new tag with empty field and value.
	 */
	public TagTorvaRo GetTagPosicion(int iposition)
	{
		try{
			return listaMensajes.get(iposition);
		} catch(Exception e )
		{
			return(new TagTorvaRo("","")); // vacio
		}
	}
	public String[] GetValores()
	{
		try{
			String[] res = new String[listaMensajes.size()];
			int i=0;
			for (TagTorvaRo t: listaMensajes )
			{
				res[i++] = t.strvalue;
			}
			return res;
		} catch(Exception e )
		{
			return new String[0];
		}
	}

	/**
	 * Each tag becomes field:value followed by a pipe, so o=12 and a=7 give "o:12|a:7|". An empty
	 * list gives "".
	 */
	public String GetContent()
	{
		String resultString = "";
		try{
			for (TagTorvaRo t: listaMensajes )
			{
				resultString += t.strfield + ":" + t.strvalue + "|";
			}
			return resultString;
		} catch(Exception e )
		{
			return "";
		}
	}
}
