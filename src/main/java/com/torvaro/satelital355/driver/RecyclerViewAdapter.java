/*
 * Shows service requests as RecyclerView rows. Each row's record is read from the shared static
 * list EnvironmentDataClass.listServices, not from data held by the adapter, so the rows always
 * reflect whatever that list holds at bind time. onCreateViewHolder picks the day or night row
 * layout, and onBindViewHolder stores the record and index in the ViewHolder and calls showData.
 * showData reads keyed fields through BuscarCampo and sets texts, icons, visibilities, panel
 * colors and a generated table of extra destinations. Row clicks go through the ViewHolder to the
 * optional ItemClickListener given to setClickListener.
 */
package com.torvaro.satelital355.driver;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creating, counting and looking up rows never throw: failures become null or 0. Binding failures
 * inside showData are reported in a dialog.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private String[] values = null;

    /**
     * Built once from the constructor's context and reused for every row inflated in
     * onCreateViewHolder.
     */
    private LayoutInflater mInflater;
    /**
     * Null until setClickListener is called; onClick checks it, so clicks before that are ignored.
     */
    private ItemClickListener mClickListener;
    private Context context;

    /**
     * Only keeps the inflater and context; row data always comes from
     * EnvironmentDataClass.listServices.
     */
    RecyclerViewAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;

        values = null;

    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The night flag is read each time a holder is created, so it only affects holders created
        // after it changes; holders already made keep their layout.
        try {
            View itemview = null;

                if (EnvironmentDataClass.bNightMode)
                    itemview = mInflater.inflate(R.layout.servicelistnight, parent, false);
                else
                    itemview = mInflater.inflate(R.layout.servicelist, parent, false);

                return new ViewHolder(itemview);
        } catch (Exception ex) {
            return null;
        }

    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Invalid positions and a null holder return without touching the row, which keeps
        // whatever it showed before.
        if (position == RecyclerView.NO_POSITION)
            return;

        if (position < 0)
            return;

        if (holder == null)
            return;

        try {


            // tags is cleared before the lookup, so a failed get leaves null rather than the
            // previous record. The exception is dropped and showData is not called, so the row's
            // views stay as they were.
            holder.tags = null;
            holder.position = position;

            holder.tags = EnvironmentDataClass.listServices.get(position);  //* Tags es el objeto que trae toda la informacion

            holder.showData();

        } catch (Exception ex) {

        }
    }


    // total number of rows
    @Override
    public int getItemCount() {
        try {
            // A null list or any failure reports 0 rows, so the RecyclerView shows an empty list
            // instead of failing.
            return EnvironmentDataClass.listServices.size();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Locks on the adapter instance and returns null for an out-of-range index or a missing list
     * instead of throwing.
     */
    synchronized InfoEventArgs getItem(int position) {

        try {
            return EnvironmentDataClass.listServices.get(position);
        } catch (Exception ex) {
            return null;
        }
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Record bound to this row; set by onBindViewHolder before showData runs, and showData
         * does nothing to the views while it is null.
         */
        InfoEventArgs tags = null;
        /**
         * Index of the bound row, -1 until onBindViewHolder first sets it.
         */
        int position = -1;

        ViewHolder(View itemView) {
            super(itemView);


        }

        /**
         * Locks on this holder. Because holders are recycled, most views are set explicitly in
         * both directions (shown and hidden, filled and cleared) so nothing from a previously
         * bound record remains.
         */
        synchronized void showData() {
            try {
                // Default panel color for rows without a destination table; the table case below
                // replaces it with rgb(253, 154, 125).
                int iColorLegacy = Color.rgb(190, 193, 142);
                if (tags != null) {
                        String multidest = tags.BuscarCampo("multidest");
                        String address = tags.BuscarCampo("a");
                        String neighborhood = tags.BuscarCampo("n");
                        String id = tags.BuscarCampo("o");
                        String mode = tags.BuscarCampo("m");
                        String vale = tags.BuscarCampo("v1");
                        String service = tags.BuscarCampo("s");
                        String observation = tags.BuscarCampo("c");
                        String timecode = tags.BuscarCampo("r");

                        String offering = tags.BuscarCampo("offering");
                        String offeringCosto = tags.BuscarCampo("offeringCosto");
                        String costo = tags.BuscarCampo("costo");

                        // "offering" equal to "1" (any case) switches the row to the offer panel
                        // legacyView2 and hides legacyView; any other value does the reverse. Both
                        // visibilities are set each time because the holder may have shown the
                        // other panel.
                        if (offering.equalsIgnoreCase("1")){
                            LinearLayout lay1 = itemView.findViewById(R.id.legacyView);
                            lay1.setVisibility(View.GONE);
                            lay1 = itemView.findViewById(R.id.legacyView2);
                            lay1.setVisibility(View.VISIBLE);
                    }  else {
                            LinearLayout lay1 = itemView.findViewById(R.id.legacyView);
                            lay1.setVisibility(View.VISIBLE);
                            lay1 = itemView.findViewById(R.id.legacyView2);
                            lay1.setVisibility(View.GONE);
                        }



                        // The same "o" value is set as the tag of the row, the four offer buttons,
                        // offerService and legacyView, so each of those views carries the record's
                        // id.
                        itemView.setTag(id);

                        TextView address1 = itemView.findViewById(R.id.address);
                        TextView neighbord = itemView.findViewById(R.id.neighbord);
                        TextView observacion = itemView.findViewById(R.id.observacion);
                        TextView textoValor = itemView.findViewById(R.id.valor);

                        TextView textovOrigen = itemView.findViewById(R.id.svOrigen);
                        textovOrigen.setText(tags.BuscarCampo("offeringOrigen"));
                        TextView textovDestino = itemView.findViewById(R.id.svDestino);
                        textovDestino.setText(tags.BuscarCampo("offeringDestino"));
                        TextView textovCostoOferta = itemView.findViewById(R.id.svCostoOferta);
                        // The cost is formatted through ProcessCurrencyString with 0 and prefixed
                        // with "$ ", while the buttons below show the raw "offeringCosto..."
                        // strings unformatted.
                        textovCostoOferta.setText("$ " + EnvironmentDataClass.ProcessCurrencyString(tags.BuscarCampo("offeringCosto"), 0));

                        Button btnOferta1 = itemView.findViewById(R.id.offerService1);
                        btnOferta1.setText(tags.BuscarCampo("offeringCosto"));
                        btnOferta1.setTag(id);

                        Button btnOfertaO1 = itemView.findViewById(R.id.offerServiceO1);
                        btnOfertaO1.setText(tags.BuscarCampo("offeringCosto1"));
                        btnOfertaO1.setTag(id);

                        Button btnOfertaO2 = itemView.findViewById(R.id.offerServiceO2);
                        btnOfertaO2.setText(tags.BuscarCampo("offeringCosto2"));
                        btnOfertaO2.setTag(id);

                        Button btnOfertaO3 = itemView.findViewById(R.id.offerServiceO3);
                        btnOfertaO3.setText(tags.BuscarCampo("offeringCosto3"));
                        btnOfertaO3.setTag(id);

                        if (EnvironmentDataClass.checkStringEmpty(multidest)) {
                            TextView txtMulti = itemView.findViewById(R.id.svMultidest);
                            txtMulti.setText("");
                            txtMulti.setVisibility(View.GONE);
                        } else {
                            String strMult = multidest.replace(";;", "\r\n");
                            strMult = strMult.replace("||", "\u0f1c");
                            TextView txtMulti = itemView.findViewById(R.id.svMultidest);
                            txtMulti.setText(strMult);
                            txtMulti.setVisibility(View.GONE);
                        }

                        ImageView canal = itemView.findViewById(R.id.logo);
                        Button offerService = itemView.findViewById(R.id.offerService);
                        offerService.setTag(id);
                        LinearLayout legacy = itemView.findViewById(R.id.legacyView);
                        legacy.setTag(id);
                        // Label choice: service "3" always shows "Reserva". Otherwise a
                        // non-positive iISTiempoDefectoEnOferta blanks the label, and a positive
                        // one picks from "r": "1" gives 8 min, "2" gives 10 min, and anything
                        // else, including empty, gives 15 min.
                        if (service.equalsIgnoreCase("3"))
                            offerService.setText("Reserva");
                        else {
                            if (EnvironmentDataClass.iISTiempoDefectoEnOferta <= 0)
                                offerService.setText("");
                            else {
                                if (timecode.equalsIgnoreCase("1"))
                                    offerService.setText("8 min");
                                else if (timecode.equalsIgnoreCase("2"))
                                    offerService.setText("10 min");

                                else
                                    offerService.setText("15 min");
                            }
                        }

                        // "; " must be replaced before ";" so the space after the separator is
                        // consumed: "Centro; Norte;Sur" becomes "Centro \nNorte \nSur" and not
                        // "Centro \n Norte \nSur".
                        neighborhood = neighborhood.replace("; ", " \n");
                        neighborhood = neighborhood.replace(";", " \n");
                        address1.setText(address);
                        neighbord.setText(neighborhood);

                        int bBigFont = EnvironmentDataClass.bBigFont;
                        // 1 sets address/neighborhood to 20/25 dip and 2 to 25/30 dip; any other
                        // value leaves both sizes untouched.
                        if (bBigFont == 1) {
                            address1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                            neighbord.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                        } else if (bBigFont == 2) {
                            address1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                            neighbord.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
                        }

                        // A "v1" that is non-empty and not "0" replaces the neighborhood text just
                        // set with the same text prefixed by "(VALE) ".
                        if (!EnvironmentDataClass.checkStringEmpty(vale) && !vale.equalsIgnoreCase("0")) {
                            neighbord.setText("(VALE) " + neighborhood);
                            canal.setImageResource(R.drawable.bankcheck);
                        }

                        // Service "1" picks its icon from mode "m": "1" cabs, "2" bag, "4" or "5"
                        // truc, anything else icon47. The inner chain ends in its own else, so the
                        // following else if pairs with the service test; removing that final else
                        // would re-pair it with the mode tests. Unknown service codes get the same
                        // icon as "5".
                        if (service.equals("1"))
                            if (mode.equals("1"))
                                canal.setImageResource(R.drawable.cabs);
                            else if (mode.equals("2"))
                                canal.setImageResource(R.drawable.bag);
                            else if (mode.equals("4") || mode.equals("5"))
                                canal.setImageResource(R.drawable.truc);
                            else
                                canal.setImageResource(R.drawable.icon47);

                        else if (service.equals("2"))
                            canal.setImageResource(R.drawable.courier);
                        else if (service.equals("3"))
                            canal.setImageResource(R.drawable.alarmclock);
                        else if (service.equals("4"))
                            canal.setImageResource(R.drawable.airport);
                        else if (service.equals("5"))
                            canal.setImageResource(R.drawable.important);
                        else if (service.equals("6"))
                            canal.setImageResource(R.drawable.clothing);

                        else if (service.equals("10"))
                            canal.setImageResource(R.drawable.road);

                        else
                            canal.setImageResource(R.drawable.important);


                        // The observation is shown in two places, observacion and svObservacion,
                        // and both are shown or hidden together.
                        if (!EnvironmentDataClass.checkStringEmpty(observation)) {
                            observacion.setVisibility(View.VISIBLE);
                            observacion.setText(observation);

                            TextView txtObservacion = itemView.findViewById(R.id.svObservacion);
                            txtObservacion.setVisibility(View.VISIBLE);
                            txtObservacion.setText(observation);
                        } else {
                            observacion.setVisibility(View.GONE);
                            TextView txtObservacion = itemView.findViewById(R.id.svObservacion);
                            txtObservacion.setVisibility(View.GONE);
                        }

                        // An empty cost also clears the text so a recycled row cannot show an
                        // earlier record's value.
                        if (!EnvironmentDataClass.checkStringEmpty(costo)) {
                            textoValor.setVisibility(View.VISIBLE);
                            textoValor.setText(costo);
                        } else {
                            textoValor.setText("");
                            textoValor.setVisibility(View.GONE);
                        }
                        // Resets to the single-destination look (no table rows, svDestino and
                        // logo3 visible, default colors, sale icon) before deciding, since the
                        // recycled holder may still hold the previous record's table rows.
                        TableLayout tblMultiDest = itemView.findViewById(R.id.tableLayout);
                        tblMultiDest.removeAllViews();
                        tblMultiDest.setVisibility(View.GONE);
                        TextView txtDestino = itemView.findViewById(R.id.svDestino);
                        txtDestino.setVisibility(View.VISIBLE);
                        itemView.findViewById(R.id.logo3).setVisibility(View.VISIBLE);
                        LinearLayout lay0 = itemView.findViewById(R.id.legacyView2);
                        lay0.setBackgroundColor(iColorLegacy);
                        LinearLayout lay00 = itemView.findViewById(R.id.legacyView20);
                        lay00.setBackgroundColor(iColorLegacy);
                        LinearLayout lay01 = itemView.findViewById(R.id.legacyView21);
                        lay01.setBackgroundColor(iColorLegacy);
                        LinearLayout lay02 = itemView.findViewById(R.id.legacyView3);
                        lay02.setBackgroundColor(iColorLegacy);
                        ImageView imagen = itemView.findViewById(R.id.logo4);
                        imagen.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.sale));

                        // Parts are taken from the raw "multidest" field, not from the formatted
                        // strMult. Example: "A;;B;;C" splits into three parts, the first is
                        // dropped below, and rows are built for B and C.
                        String[] destinos = this.tags.BuscarCampo("multidest").split(";;");
                        int iNumeroAdicional = destinos.length;
                        // String.split drops trailing empty strings, so "A;;B;;" gives two parts
                        // and no table. At least three parts are needed, the first of which is
                        // skipped.
                        if (iNumeroAdicional >2) {
                            List<String> listaDestinos = new ArrayList<String>(Arrays.asList(destinos));
                            int c = 0;
                            if (listaDestinos.size() > 2) {

                                // the first entry is skipped; the last remaining one gets the end marker
                                listaDestinos.remove(0);
                                // After removing the first part, the list and the array hold the
                                // same entries in the same order, so c indexes both.
                                destinos = listaDestinos.toArray(new String[listaDestinos.size()]);
                                for (String destino : destinos) {
                                    if (!EnvironmentDataClass.checkStringEmpty(destino)) {
                                        ImageView iv = new ImageView(itemView.getContext());
                                        // c counts every entry, including blank ones that get no
                                        // row, so the end marker stays tied to the last position.
                                        // For "A;;;;C;;D" the list is ["", "C", "D"]: the blank is
                                        // skipped, C gets stop16 at c=1, and D gets circle26 at
                                        // c=2.
                                        if (c == listaDestinos.size() - 1)
                                            iv.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.circle26));
                                        else
                                            iv.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.stop16));

                                        iv.setPadding(5 ,0,10, 5);
                                        iv.requestLayout();


                                        destino = destino.replace("||","");


                                        TextView tv = new TextView(itemView.getContext());
                                        tv.setText(destino);
                                        // The one-argument setTextSize uses scaled pixels, so
                                        // these rows ignore the bBigFont setting applied to the
                                        // address fields.
                                        tv.setTextSize(15);
                                        tv.setTextColor(Color.BLACK);
                                        tv.setMaxLines(4);
                                        tv.setTypeface(null, Typeface.BOLD);
                                        TableRow.LayoutParams l = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                                TableRow.LayoutParams.WRAP_CONTENT);
                                        tv.setLayoutParams(l);
                                        tv.setPadding(15,0,5, 0);
                                        TableRow tr = new TableRow(itemView.getContext());
                                        tr.addView(iv);
                                        tr.addView(tv);
                                        tblMultiDest.addView(tr);
                                    }
                                    // Incremented outside the emptiness check so blank entries
                                    // still advance the position used for the end marker.
                                    c += 1;
                                }
                            }


                            // With table rows present, all four panels turn rgb(253, 154, 125),
                            // logo4 shows stop128, and the single-destination views svDestino and
                            // logo3 are hidden because the table replaces them.
                            if (c > 0) {
                                tblMultiDest.setVisibility(View.VISIBLE);

                                LinearLayout lay = itemView.findViewById(R.id.legacyView2);
                                lay.setBackgroundColor(Color.rgb(253, 154, 125));
                                LinearLayout lay2 = itemView.findViewById(R.id.legacyView20);
                                lay2.setBackgroundColor(Color.rgb(253, 154, 125));
                                LinearLayout lay3 = itemView.findViewById(R.id.legacyView21);
                                lay3.setBackgroundColor(Color.rgb(253, 154, 125));
                                LinearLayout lay4 = itemView.findViewById(R.id.legacyView3);
                                lay4.setBackgroundColor(Color.rgb(253, 154, 125));
                                ImageView imagen1 = itemView.findViewById(R.id.logo4);
                                imagen1.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.stop128));

                                TextView txtDestino1 = itemView.findViewById(R.id.svDestino);
                                txtDestino1.setVisibility(View.GONE);
                                itemView.findViewById(R.id.logo3).setVisibility(View.GONE);

                            } else {
                                // Restores the same single-destination state as the reset above,
                                // clearing any table rows.
                                tblMultiDest.setVisibility(View.GONE);

                                LinearLayout lay = itemView.findViewById(R.id.legacyView2);
                                lay.setBackgroundColor(iColorLegacy);
                                LinearLayout lay2 = itemView.findViewById(R.id.legacyView20);
                                lay2.setBackgroundColor(iColorLegacy);
                                LinearLayout lay3 = itemView.findViewById(R.id.legacyView21);
                                lay3.setBackgroundColor(iColorLegacy);
                                LinearLayout lay4 = itemView.findViewById(R.id.legacyView3);
                                lay4.setBackgroundColor(iColorLegacy);
                                ImageView imagen1 = itemView.findViewById(R.id.logo4);
                                imagen1.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.sale));

                                TextView txtDestino1 = itemView.findViewById(R.id.svDestino);
                                txtDestino1.setVisibility(View.VISIBLE);
                                itemView.findViewById(R.id.logo3).setVisibility(View.VISIBLE);

                                tblMultiDest.removeAllViews();
                                tblMultiDest.setVisibility(View.GONE);

                            }
                        } else {
                            // Two or fewer parts: no table; the default colors, sale icon and
                            // single-destination views are applied again.
                            tblMultiDest.removeAllViews();
                            tblMultiDest.setVisibility(View.GONE);
                            LinearLayout lay = itemView.findViewById(R.id.legacyView2);
                            lay.setBackgroundColor(iColorLegacy);
                            LinearLayout lay2 = itemView.findViewById(R.id.legacyView20);
                            lay2.setBackgroundColor(iColorLegacy);
                            LinearLayout lay3 = itemView.findViewById(R.id.legacyView21);
                            lay3.setBackgroundColor(iColorLegacy);
                            LinearLayout lay4 = itemView.findViewById(R.id.legacyView3);
                            lay4.setBackgroundColor(iColorLegacy);
                            ImageView imagen1 = itemView.findViewById(R.id.logo4);
                            imagen1.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.sale));

                            TextView txtDestino1 = itemView.findViewById(R.id.svDestino);
                            txtDestino1.setVisibility(View.VISIBLE);
                            itemView.findViewById(R.id.logo3).setVisibility(View.VISIBLE);


                        }


                        // A positive ofertado hides offerService1 and a zero or negative one shows
                        // it; legacyView3 and legacyView4 are hidden in both cases.
                        if (tags.ofertado > 0) {
                            LinearLayout l1 = itemView.findViewById(R.id.legacyView3);
                            l1.setVisibility(View.GONE);
                            l1 = itemView.findViewById(R.id.legacyView4);
                            l1.setVisibility(View.GONE);
                            Button b1 = itemView.findViewById(R.id.offerService1);
                            b1.setVisibility(View.GONE);
                        } else {
                            LinearLayout l1 = itemView.findViewById(R.id.legacyView3);
                            l1.setVisibility(View.GONE);
                            l1 = itemView.findViewById(R.id.legacyView4);
                            l1.setVisibility(View.GONE);
                            Button b1 = itemView.findViewById(R.id.offerService1);
                            b1.setVisibility(View.VISIBLE);
                        }
                }

            } catch (Exception ex) {
                // Any exception stops the remaining steps and shows the exception's message in a
                // dialog, leaving the row partly updated.
                EnvironmentDataClass.ShowDialog2(itemView.getContext(), ex.getMessage(), true);
            }

            // Placed after the try so the row gets a click listener even when tags is null or
            // binding failed.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the item was removed or
            // a layout is pending, and the listener receives that value as it is.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }


    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        // Replaces any earlier listener; passing null turns row clicks off, because onClick checks
        // for null.
        this.mClickListener = itemClickListener;
    }

    // callback for clicks on a row
    public interface ItemClickListener {
        /**
         * Receives the clicked row view, whose tag is the record's "o" value, and its adapter
         * position.
         */
        void onItemClick(View view, int position);
    }
}
