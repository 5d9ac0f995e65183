/*
 * Shows one quote and its author, chosen at random from two parallel string arrays. A quote is
 * picked when the view is created and again in every onStart, so the text changes each time the
 * fragment starts. The index is drawn against the size of the quotes list and then used in both
 * arrays. The two arrays must therefore have the same length and order.
 */
package com.solrevan.nomore.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrevan.nomore.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class MotivationFragment extends Fragment {
    private TextView mTextQuote;
    private TextView mTextAuthor;
    private ArrayList<String> mQuotesList;
    private ArrayList<String> mQuotesAuthors;
    private SharedPreferences settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_message, container, false);
        mTextQuote = rootView.findViewById(R.id.textQuote);
        mTextAuthor = rootView.findViewById(R.id.textAuthor);


        mQuotesAuthors = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.quotes_authors)));
        mQuotesList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.quotes_array)));

        setRandomQuote();


        return rootView;

    }

    @Override
    public void onStart (){
        super.onStart();
        setRandomQuote();
    }

    public void setRandomQuote(){
        Random r = new Random();
        // nextInt returns a value from 0 to size - 1; an empty quotes array makes it throw
        // IllegalArgumentException.
        int n=r.nextInt(mQuotesList.size());
        // Both arrays are read from resources again here; the same index n selects the matching
        // author and quote.
        mTextAuthor.setText(getResources().getStringArray(R.array.quotes_authors)[n]);
        mTextQuote.setText(getResources().getStringArray(R.array.quotes_array)[n]);
    }

}
