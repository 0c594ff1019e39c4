/*
 * Lists the cards from CreditCard.getSavedCreditCards and sends each tap to PaymentDetails in one
 * of two modes, chosen by the incoming request_type extra. When that extra is 20, the screen is a
 * picker inside the passenger flow. In that mode, taps and the add button copy all incoming extras
 * and move on without waiting for a result. Otherwise the screen manages cards: taps open an edit
 * (code 10) and the add button opens a new card (code 11). After either returns RESULT_OK,
 * onActivityResult reloads the list from saved storage.
 */
package com.eldelio.limopedia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eldelio.limopedia.adapter.CreditCardListAdapter;
import com.eldelio.limopedia.base.LimopediaBaseActivity;
import com.eldelio.limopedia.objects.CreditCard;

import java.util.ArrayList;

public class SavedCreditCards extends LimopediaBaseActivity {

    /**
     * Values read from the request_type extra: 20 selects picker mode, and 22 is passed on to
     * PaymentDetails when a card is added from that flow.
     */
    public static final int REQUEST_PICK_CREDIT_CARD_TO_USE_FROM_PASSENGERS_INFO = 20;
    public static final int REQUEST_USE_NEW_CREDIT_CARD_FROM_PASSENGERS_INFO = 22;
    public static final String REQUEST_TYPE = "request_type";

    ListView creditCardsList;
    CreditCardListAdapter creditCardListAdapter;
    ArrayList<CreditCard> creditCards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setCustomView(R.layout.action_bar_activity_saved_credit_cards);
        setContentView(R.layout.activity_saved_credit_cards);

        // Only the presence of the extra matters here, not its value.
        if (getIntent().hasExtra("num_passengers"))
            findViewById(R.id.payment_details_next).setVisibility(View.INVISIBLE);

        creditCardsList = (ListView) findViewById(R.id.credit_cards_list);
        View emptyView = findViewById(R.id.credit_cards_empty);
        // The ListView shows this view whenever the adapter holds no cards.
        creditCardsList.setEmptyView(emptyView);

        creditCardListAdapter = new CreditCardListAdapter(mContext);
        creditCardsList.setAdapter(creditCardListAdapter);

        creditCards = CreditCard.getSavedCreditCards(mContext);
        creditCardListAdapter.addAll(creditCards);

        creditCardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A missing extra yields -1, so only an explicit 20 picks a card; any other value
                // falls through to the edit branch.
                if (getIntent().getIntExtra(REQUEST_TYPE, -1) == REQUEST_PICK_CREDIT_CARD_TO_USE_FROM_PASSENGERS_INFO) {
                    Intent intent = new Intent(mContext, PaymentDetails.class);
                    intent.putExtras(getIntent());
                    intent.putExtra("credit_card", creditCardListAdapter.getItem(position));
                    startActivity(intent);
                } else {
                    // 10: edit an existing card
                    Intent intent = new Intent(mContext, PaymentDetails.class);
                    // Incoming extras are copied first, so the puts below overwrite any
                    // request_type or credit_card already present.
                    intent.putExtras(getIntent());
                    intent.putExtra(REQUEST_TYPE, 10);
                    intent.putExtra("credit_card", creditCardListAdapter.getItem(position));
                    startActivityForResult(intent, 10);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is cleared and refilled rather than patched, so edits, additions or deletions
        // made in PaymentDetails all show; a cancelled result leaves the list as it was.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            creditCardListAdapter.clear();
            creditCardListAdapter.addAll(CreditCard.getSavedCreditCards(mContext));
        }
        if (requestCode == 11 && resultCode == RESULT_OK) {
            creditCardListAdapter.clear();
            creditCardListAdapter.addAll(CreditCard.getSavedCreditCards(mContext));
        }
    }

    public void addCreditCard(View v) {
        if (getIntent().getIntExtra(REQUEST_TYPE, -1) == REQUEST_PICK_CREDIT_CARD_TO_USE_FROM_PASSENGERS_INFO) {
            Intent intent = new Intent(mContext, PaymentDetails.class);
            intent.putExtras(getIntent());
            intent.putExtra(REQUEST_TYPE, REQUEST_USE_NEW_CREDIT_CARD_FROM_PASSENGERS_INFO);
            startActivity(intent);
        } else {
            // 11: add a new card
            Intent intent = new Intent(mContext, PaymentDetails.class);
            // Unlike the picker branch, no incoming extras are copied, so PaymentDetails receives
            // only request_type 11.
            intent.putExtra(REQUEST_TYPE, 11);
            startActivityForResult(intent, 11);
        }
    }

}
