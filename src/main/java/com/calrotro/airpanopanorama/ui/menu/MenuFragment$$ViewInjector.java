/*
 * Connects MenuFragment to its layout: it stores the list in menuItemsView and forwards its item
 * taps to onMenuItemClick, stores the items block in itemsBlock, and sends taps on the empty area
 * to onEmptySpaceClick. reset only clears the two stored view fields; the listeners stay on the
 * views.
 */
package com.calrotro.airpanopanorama.ui.menu;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.calrotro.airpanopanorama.R;

public class MenuFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.calrotro.airpanopanorama.ui.menu.MenuFragment target, Object source) {
    View view;
    // findRequiredView fails with this description if the id is absent, so the layout must hold
    // all three views.
    view = finder.findRequiredView(source, android.R.id.list, "field 'menuItemsView' and method 'onMenuItemClick'");
    target.menuItemsView = (ListView) view;
      ((AdapterView<?>) view).setOnItemClickListener(
          new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(
              AdapterView<?> p0,
              View p1,
              int p2,
              long p3
            ) {
              target.onMenuItemClick(p0, p1, p2, p3);
            }
          });
    view = finder.findRequiredView(source, R.id.menu_items_block, "field 'itemsBlock'");
    target.itemsBlock = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.menu_empty_layout, "method 'onEmptySpaceClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onEmptySpaceClick(p0);
        }
      });
  }

  public static void reset(com.calrotro.airpanopanorama.ui.menu.MenuFragment target) {
    target.menuItemsView = null;
    target.itemsBlock = null;
  }
}
