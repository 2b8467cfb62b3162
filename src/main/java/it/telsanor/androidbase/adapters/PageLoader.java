/*
 * Lets a pager's adapter fill pages, count them and claim touches.
 */
package it.telsanor.androidbase.adapters;

import android.view.View;

public interface PageLoader {

	public void loadPage(Integer index,View v);
	public int getItemsCount();
	public void disallowParentIntercept();
}
