/*
 * Callback contract with a single method that receives a Hand value when an item is selected.
 */
package app.pager;

import jp.garlero.garleroService.Hand;

public interface ItemSelectionListener {
    public void onItemSelected(Hand hand);
}
