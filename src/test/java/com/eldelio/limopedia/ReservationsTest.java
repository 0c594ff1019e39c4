/*
 * Robolectric tests of the signed-in reservation history, the ride alarm that offers a rating, and
 * rating submission. next reads, and removes, activities started anywhere in the application, so
 * screens and RateReceiver can be checked alike. pickup computes the text a history row should
 * show from days offset from today. alarm broadcasts a reservation to RateReceiver, and rate runs
 * the whole path from that alarm through home's offer to submitting stars and a comment. The
 * requests recorded by CompanyApi show what was sent.
 */
package com.eldelio.limopedia;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.eldelio.limopedia.objects.Reservation;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import stubs.companyapi.CompanyApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(LimopediaTestRunner.class)
public class ReservationsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		StandIns.up();
	}

	private Intent next() {
		// Reads the application's queue rather than an activity's, so starts made by the receiver
		// are seen too. Each call removes the intent it returns.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The seed data's pickup (days from today, UTC time) as a reservation row shows it. */
	private static String pickup(int days, String time) {
		// For example, (2, "17:45") means 17:45 UTC two days after today's UTC date, shown in the
		// device's zone and locale. The format is hh:mm a, weekday, month name, day, year.
		// Computing it at run time keeps rows relative to today.
		return LocalDate.now(ZoneOffset.UTC).plusDays(days).atTime(LocalTime.parse(time)).atOffset(ZoneOffset.UTC)
				.atZoneSameInstant(ZoneId.systemDefault())
				.format(DateTimeFormatter.ofPattern("hh:mm a, EEEE MMMM dd, yyyy", Locale.getDefault()));
	}

	private static void assertRows(LinearLayout list, String... texts) {
		// Texts come in pairs, one pair per row: an even index is checked against reservation_1
		// and an odd index against reservation_2 of row i / 2.
		assertEquals(texts.length / 2, list.getChildCount());
		for (int i = 0; i < texts.length; i++)
			assertEquals(texts[i], ((TextView) list.getChildAt(i / 2)
					.findViewById(i % 2 == 0 ? R.id.reservation_1 : R.id.reservation_2)).getText().toString());
	}

	/** Fires the rating alarm that Overview sets for a booked reservation. */
	private void alarm(String reservationJSON) throws Exception {
		// Sends RateReceiver the same kind of intent the alarm carries, then idles so that
		// whatever it starts is queued.
		Intent startIntent = new Intent(app, RateReceiver.class);
		startIntent.putExtra("reservation", Reservation.fromJSON(new JSONObject(reservationJSON)));
		app.sendBroadcast(startIntent);
		StandIns.idle(0);
	}

	private ActivityController<QuickReservation> home() {
		return Robolectric.buildActivity(QuickReservation.class).setup();
	}

	private void assertOffers(Intent intent, int id) {
		assertEquals(RateReservation.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, ((Reservation) intent.getSerializableExtra("reservation")).getId());
	}

	@Test
	public void myReservationsListsUpcomingAndPastRides() {
		home().get().showHistory(null);
		assertEquals("You are not signed in!!!", ShadowToast.getTextOfLatestToast());
		assertNull(next());

		StandIns.signIn();
		// The intent left in the queue after signing in is used to build home.
		QuickReservation home = Robolectric.buildActivity(QuickReservation.class, next()).setup().get();
		home.showHistory(null);
		MyReservations reservations = Robolectric.buildActivity(MyReservations.class, next()).setup().get();
		assertRows((LinearLayout) reservations.findViewById(R.id.upcoming_reservations_list),
				"LaGuardia Airport ", pickup(2, "17:45"), "Brooklyn ", pickup(9, "19:00"));
		assertRows((LinearLayout) reservations.findViewById(R.id.past_reservations_list),
				"Newark ", pickup(-3, "09:00"), "New York ", pickup(-12, "14:30"));
	}

	@Test
	public void rideAlarmOffersItsRatingNowAndOnReturningHome() throws Exception {
		ActivityController<QuickReservation> home = home();
		// A reservation without an id offers no rating, either now or when home resumes.
		alarm("{\"to_city\":\"Newark\",\"reservation_time\":\"2026-12-20T14:30:00.000-0500\"}");
		assertNull(next());
		home.pause().resume();
		assertNull(next());

		// With id 22 the rating is offered at once and again on the next resume.
		alarm("{\"id\":22,\"to_city\":\"Newark\",\"reservation_time\":\"2026-12-20T14:30:00.000-0500\"}");
		assertOffers(next(), 22);
		home.pause().resume();
		assertOffers(next(), 22);
	}

	/** Opens the rating that home offers for the ride whose alarm fired, rates it and submits. */
	private RateReservation rate(int id, float stars) throws Exception {
		// Only id varies; the city and time are the same for every rated ride.
		alarm("{\"id\":" + id + ",\"to_city\":\"New York\",\"reservation_time\":\"2026-12-20T14:30:00.000-0500\"}");
		home();
		Intent offer = next();
		assertOffers(offer, id);
		RateReservation rate = Robolectric.buildActivity(RateReservation.class, offer).setup().get();
		((RatingBar) rate.findViewById(R.id.rating_bar)).setRating(stars);
		((EditText) rate.findViewById(R.id.rating_comment_et)).setText("Smooth ride");
		rate.submitRating(null);
		StandIns.idle(0);
		return rate;
	}

	@Test
	public void submittedRatingIsSentAndNoLongerOffered() throws Exception {
		// 3.5 stars are shown as "3.5" and sent as a PATCH with the comment. Afterwards a fresh
		// home offers nothing.
		RateReservation rate = rate(22, 3.5f);
		assertEquals("3.5", ((TextView) rate.findViewById(R.id.rating_value)).getText().toString());
		assertTrue(CompanyApi.requests().contains(
				"PATCH /reservations/22/rate {\"reservation\":{\"rating\":3.5,\"rating_comment\":\"Smooth ride\"}}"));
		assertTrue(rate.isFinishing());
		home();
		assertNull(next());
	}

	@Test
	public void halfStarShowsWhereTheDecimalSeparatorIsAComma() {
		Locale locale = Locale.getDefault();
		// German formatting writes decimals with a comma, yet the value must still read "2.5". The
		// finally block restores the default so later tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			RateReservation rate = Robolectric.buildActivity(RateReservation.class).setup().get();
			((RatingBar) rate.findViewById(R.id.rating_bar)).setRating(2.5f);
			assertEquals("2.5", ((TextView) rate.findViewById(R.id.rating_value)).getText().toString());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void alreadyRatedRideShowsTheMessageAndIsNoLongerOffered() throws Exception {
		// Reservation 21 gets the "already rated" message instead. It still finishes and is no
		// longer offered.
		RateReservation rate = rate(21, 4f);
		assertEquals("This reservation has already been rated", ShadowToast.getTextOfLatestToast());
		assertTrue(rate.isFinishing());
		home();
		assertNull(next());
	}
}
