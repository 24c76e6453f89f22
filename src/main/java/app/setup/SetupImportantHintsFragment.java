/*
 * Shows the important hints page of setup. It makes links in the page's text clickable and wires
 * two buttons: one opens a fixed web page through an app chooser, and the other starts a web
 * search for a localized hint query followed by the device maker's name.
 */
package app.setup;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.myworkouts.R;

public class SetupImportantHintsFragment extends Fragment {

    public SetupImportantHintsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup fragment layout
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_setup_important_hints, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // make all text views with links clickable
        ViewGroup innerView = view.findViewById(R.id.inner_view);
        // The inner_view container may be absent from the layout. Only its direct TextView
        // children get link handling; TextViews nested deeper are left as they are.
        if ( innerView != null ) {
            for (int i = 0; i < innerView.getChildCount(); i++) {
                View c = innerView.getChildAt(i);
                if (c instanceof TextView) {
                    TextView tv = (TextView) c;
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
        View button = view.findViewById(R.id.open_doki);
        button.setOnClickListener((v) -> {
            Activity a = getActivity();
            if ( a == null ) return;
            a.startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/")), null));
        });
        button = view.findViewById(R.id.open_search);
        button.setOnClickListener((v) -> {
            Activity a = getActivity();
            if ( a == null ) return;
            Intent i = new Intent( Intent.ACTION_WEB_SEARCH );
            // The query is the localized hint text, a space and Build.MANUFACTURER, so on a device
            // whose maker reports the name X the search is for the hint text followed by X.
            i.putExtra( SearchManager.QUERY, getString( R.string.setup_important_hints1_query )
                    +" "+Build.MANUFACTURER);
            // resolveActivity returns null when no app handles ACTION_WEB_SEARCH; the search is
            // then skipped instead of throwing ActivityNotFoundException.
            if (i.resolveActivity(a.getPackageManager()) != null)
                a.startActivity(i);
        });
    }

}
