// Replacement of MPAndroidChart for this build: the legend's on/off switch (the app turns it off on every chart, and this replacement draws none).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
