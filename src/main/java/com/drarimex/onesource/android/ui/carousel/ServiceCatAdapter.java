/*
 * Backs a list or grid of service categories. addService wraps each ServiceCat in a ServiceCatView
 * and keeps both in parallel lists, so index i in views and in services refers to the same
 * category. getView hands each position to its ServiceCatView to bind into a new or recycled row,
 * while getService gives callers the model at that position.
 */
package com.drarimex.onesource.android.ui.carousel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarimex.onesource.android.model.ServiceCat;

import java.util.ArrayList;
import java.util.List;

public class ServiceCatAdapter extends BaseAdapter{
	private Activity activity;
	private List<ServiceCatView> views;
	private ArrayList<ServiceCat> services;

	public ServiceCatAdapter(Activity activity) {
		this.activity = activity;
		services = new ArrayList<ServiceCat>();
		views = new ArrayList<ServiceCatView>();
	}

	public ServiceCat getService(int i) {
		return services.get(i);
	}
	public void addService(ServiceCat service) {
		ServiceCatView serviceCardView = new ServiceCatView(activity);
		serviceCardView.setService(service);
		views.add(serviceCardView);
		services.add(service);
	}

	public void addServices(ArrayList<ServiceCat> newServices) {
		for(ServiceCat service : newServices) {
			addService(service);
		}
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object getItem(int i) {
		return views.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position itself serves as the id, so ids follow positions when the lists are cleared
		// and refilled.
		return i;
	}

	@Override
	public boolean isEmpty() {
		if(views.isEmpty())
			return true;
		else
			return false;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		ServiceCatView view = views.get(i);
		view.bindView(convertView, viewGroup);
		return view.view;
	}

	public void clear() {
		views.clear();
		services.clear();
	}

}
