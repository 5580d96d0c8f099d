/*
 * Collects TagTorvaRo entries in an inner InfoEventArgs rather than the inherited list, drops the
 * oldest when the 200th arrives, and raises hasNewMessages.
 */
package com.torvaro.satelital355.driver;

public class ListMessages extends InfoEventArgs {
	public InfoEventArgs listaMensajes = new InfoEventArgs();

	public ListMessages() {
		
	}

	public void AddTag(TagTorvaRo taginfo) {
		// up to 200 items
		this.listaMensajes.listaMensajes.add(taginfo);
		if (this.listaMensajes.listaMensajes.size() >= 200) {
			this.listaMensajes.listaMensajes.remove(0);
		}
		hasNewMessages=1;
	}
}
