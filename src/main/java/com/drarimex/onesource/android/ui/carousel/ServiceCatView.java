/*
 * Holds one service category and binds it to a list row. bindView either inflates
 * fragment_service_pager and caches its two text views in a holder stored as the row's tag, or
 * reuses the holder from a recycled row, then writes the title and the icon. The RelativeLayout
 * itself is not what the list shows: ServiceCatAdapter returns the row held in view.
 */
package com.drarimex.onesource.android.ui.carousel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.model.ServiceCat;

public class ServiceCatView extends RelativeLayout {

	private static class ServiceViewHolder {
		private TextView iconView;
		private TextView titleView;
	}

	public View view;
	private ServiceCat service;
	private LayoutInflater inflater;
	private ServiceViewHolder holder;

	public ServiceCatView(Context context) {
		super(context);

		inflater = LayoutInflater.from(context);
	}

	public void setService(ServiceCat service) {
		this.service = service;
	}

	public void bindView(View convertView, ViewGroup parent) {
		this.view = convertView;
		if(view == null) {
			holder = new ServiceViewHolder();
			this.view = inflater.inflate(R.layout.fragment_service_pager, null);
			holder.iconView = view.findViewById(R.id.service_carousel_icon);
			holder.titleView = view.findViewById(R.id.service_carousel_title);
			view.setTag(holder);
		} else {
			holder = (ServiceViewHolder) convertView.getTag();
		}
		holder.titleView.setText(service.getTitle());

		String icon = service.getIcon();
		if(icon != null) {
			Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");
			holder.iconView.setTypeface(font);
			// An icon name such as arrow-left becomes arrow_left and is looked up as a string
			// resource; id 0 means there is no such resource, and then, as with a null icon, the
			// icon text is left as it was.
			icon = icon.replaceAll("-","_");
			Resources resources = getContext().getResources();
			int id = resources.getIdentifier(icon, "string", getContext().getPackageName());
			if(id != 0){
				String text = getContext().getResources().getString(id);
				holder.iconView.setText(text);
			}

		}

	}

}
