package com.mivorio.dev627071.app635327;

/**
 * Base of a screen that leads to the app's other screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
