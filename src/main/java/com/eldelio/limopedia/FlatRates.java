/*
 * Shows fixed price tables for rides to three airports, one ListView per airport, with a segmented
 * control choosing which table is visible and a search box that filters them. onCreate fills three
 * hard-coded lists, wraps each in a FlatRatesAdapter and attaches the adapters to the views.
 * onCheckedChanged toggles which table is visible. onTextChanged passes the current search text to
 * the filters of all three adapters at once, so a table is already filtered when the user switches
 * to it.
 */
package com.eldelio.limopedia;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.eldelio.limopedia.adapter.FlatRatesAdapter;
import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.objects.FlatRateWheelsRides;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

public class FlatRates extends LimopediaBaseActivity implements
		RadioGroup.OnCheckedChangeListener, TextWatcher {

	EditText searchAirportET;

	/**
	 * Each entry holds an area name, its ZIP codes as one comma-separated string and a price text
	 * that may be a single amount or a range such as "$65-69".
	 */
	ArrayList<FlatRateWheelsRides> sanDiegoAirportFlatRates = new ArrayList<FlatRateWheelsRides>();
	ArrayList<FlatRateWheelsRides> losAngelesAirportFlatRates = new ArrayList<FlatRateWheelsRides>();
	ArrayList<FlatRateWheelsRides> johnWayneAirportFlatRates = new ArrayList<FlatRateWheelsRides>();

	/**
	 * Adapter and list pairs 1, 2 and 3 match the three rate lists in the order they are declared,
	 * and the segmented buttons 31, 32 and 33 show tables 1, 2 and 3 respectively.
	 */
	FlatRatesAdapter adapter1;
	ListView list1;

	FlatRatesAdapter adapter2;
	ListView list2;

	FlatRatesAdapter adapter3;
	ListView list3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Another screen's action bar layout is reused here; it must contain the progress bar that
		// is looked up next.
		actionBar.setCustomView(R.layout.action_bar_activity_passengers_info);
		actionBarPB = (ProgressBar) getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_progressBar);

		setContentView(R.layout.activity_flat_rates);

		list1 = (ListView) findViewById(R.id.table1);
		list2 = (ListView) findViewById(R.id.table2);
		list3 = (ListView) findViewById(R.id.table3);

		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("CARMEL VALLEY",
				"92130", "$45"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("CMIRA MESA / MIRAMAR",
				"92126, 92121", "$45"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("CARLSBAD",
				"92008, 92009, 92010, 92011", "$65-69"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("NATIONAL CITY",
				"91950, 91951", "$39"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("CARDIF", "92007",
				"$49"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("OCEANSIDE",
				"92056, 92057, 92058", "$79-85"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("CLAIRMONT",
				"92117, 92116, 92115", "$35"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("RANCHO PENASQUITOSY",
				"92129", "$45"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("CHULA VISTA",
				"91908, 91909, 91910, 91911, 91912, 91913, 91914, 91915",
				"$39-55"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("RANCHO BERNARDO /POWAY / RANCHO SANTAFE",
				"92127, 92128, 92064, 92067", "$55"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("DEL MAR",
				"92014", "$45"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("SAN MARCOS",
				"92069, 92078", "$69"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("EL CAJON",
				"92019, 92020, 92021", "$45-55"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("SANTEE",
				"92071", "$45"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("ENCINITAS",
				"92024", "$55"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("SCRIPS RANCH",
				"92131", "$45"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("ESCONDIDO",
				"92025, 92026, 92027", "$69-75"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("SOLANA BEACH",
				"92075", "$49"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("IMPERIAL BEACH",
				"91932, 91933", "$45"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("Spring Valley",
				"91977", "$39"));
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("LA JOLLA", "92037, 92122", "$35"));
		
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("VISTA", "92081, 92082, 92083, 92084, 92085", "$75"));
		
		
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("LA MESA", "91941, 91942", "$39"));
		
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("RAMONA", "92065", "$95"));
		
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("LAKE SIDE", "92040", "$49"));
		
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("FALLBROOK", "92028", "$135"));
		
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("LEMON GROVE", "91945, 91946", "$35"));
		
		sanDiegoAirportFlatRates.add(new FlatRateWheelsRides("CAMP PENDELTON", "92055", "$95"));

		// The entries for the other two airports cover whole county regions with no ZIP codes and
		// one price each.
		losAngelesAirportFlatRates.add(new FlatRateWheelsRides(
				"NORTH COUNTY OF SAN DIEGO", "", "$189"));
		losAngelesAirportFlatRates.add(new FlatRateWheelsRides(
				"SOUTH COUNTY OF SAN DIEGO", "", "$225"));
		losAngelesAirportFlatRates.add(new FlatRateWheelsRides(
				"EAST COUNTY OF SAN DIEGO", "", "$219"));

		johnWayneAirportFlatRates.add(new FlatRateWheelsRides(
				"NORTH COUNTY OF SAN DIEGO", "", "$135"));
		johnWayneAirportFlatRates.add(new FlatRateWheelsRides(
				"SOUTH COUNTY OF SAN DIEGO", "", "$165"));
		johnWayneAirportFlatRates.add(new FlatRateWheelsRides(
				"EAST COUNTY OF SAN DIEGO", "", "$145"));

		SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented);
		segmented.setTintColor(getResources().getColor(
				R.color.app_default_background));
		// The activity itself receives segment changes, which drive onCheckedChanged.
		segmented.setOnCheckedChangeListener(this);

		adapter1 = new FlatRatesAdapter(this, sanDiegoAirportFlatRates);
		adapter2 = new FlatRatesAdapter(this, losAngelesAirportFlatRates);
		adapter3 = new FlatRatesAdapter(this, johnWayneAirportFlatRates);

		// The initial visibility of the three lists comes from the layout; only a segment change
		// switches it here.
		list1.setAdapter(adapter1);
		list2.setAdapter(adapter2);
		list3.setAdapter(adapter3);

		searchAirportET = (EditText) findViewById(R.id.pick_airport_search_et);
		// Registering the activity as the TextWatcher makes every edit in the search box refilter
		// the tables through onTextChanged.
		searchAirportET.addTextChangedListener(this);

	}

	/**
	 * Clearing the field fires onTextChanged, so all three adapters are filtered again with the
	 * cleared text.
	 */
	public void cancelSearch(View v) {
		searchAirportET.setText("");
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Exactly one table stays visible after each handled button; any other checked id leaves
		// visibility unchanged.
		switch (checkedId) {
		case R.id.button31:

			findViewById(R.id.table1).setVisibility(View.VISIBLE);
			findViewById(R.id.table2).setVisibility(View.GONE);
			findViewById(R.id.table3).setVisibility(View.GONE);

			break;
		case R.id.button32:

			findViewById(R.id.table1).setVisibility(View.GONE);
			findViewById(R.id.table2).setVisibility(View.VISIBLE);
			findViewById(R.id.table3).setVisibility(View.GONE);

			break;
		case R.id.button33:

			findViewById(R.id.table1).setVisibility(View.GONE);
			findViewById(R.id.table2).setVisibility(View.GONE);
			findViewById(R.id.table3).setVisibility(View.VISIBLE);

			break;
		}

	}

	/**
	 * Required by TextWatcher; nothing needs to happen before a change.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {

		// Filtering runs through each adapter's Filter, which works asynchronously, and the null
		// listener means no callback follows. All three tables are filtered, not only the visible
		// one, so switching tables shows results for the same text.
		adapter1.getFilter().filter(s, null);
		adapter2.getFilter().filter(s, null);
		adapter3.getFilter().filter(s, null);

	}

	/**
	 * Filtering is already done in onTextChanged, so nothing remains to do after the edit.
	 */
	@Override
	public void afterTextChanged(Editable s) {

	}

}
