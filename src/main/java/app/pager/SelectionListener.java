/*
 * Callback interface that receives a single Janken value when one is selected.
 */
package app.pager;

import jp.garlero.garleroService.Janken;

public interface SelectionListener {
    void onSelected(Janken janken);
}
