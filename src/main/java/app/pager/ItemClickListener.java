/*
 * Callback that receives the Gesture of a clicked list row.
 */
package app.pager;

import jp.garlero.garleroService.Gesture;

public interface ItemClickListener {

    void onItemClick(Gesture panel);

}
