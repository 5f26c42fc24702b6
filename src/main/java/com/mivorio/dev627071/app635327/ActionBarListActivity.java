/*
 * Abstract MivorioActivity base whose concrete subclasses must implement onItemClick for
 * AdapterView item clicks.
 */
package com.mivorio.dev627071.app635327;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

}
