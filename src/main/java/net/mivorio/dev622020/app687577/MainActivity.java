/*
 * Builds the home screen's list from the R.array.main_entries typed array, whose items are string
 * resources. Each item gives a title (the string's text) and a class name, which is the part of
 * the resource entry name before the first underscore, appended to this package. titles and
 * classNames are parallel arrays indexed by adapter position. Tapping a row calls open, which
 * either runs the Market144710 intent or starts the named activity by reflection.
 */
package net.mivorio.dev622020.app687577;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The start: lists the app's screens and store link (R.array.main_entries) by title and opens the one chosen.
 */
public class MainActivity extends MivorioActivity {

    private String[] titles;
    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        TypedArray entries = getResources().obtainTypedArray(R.array.main_entries);
        titles = new String[entries.length()];
        classNames = new String[entries.length()];
        for (int i = 0; i < titles.length; i++) {
            int id = entries.getResourceId(i, 0);
            titles[i] = getString(id);
            // For example, an entry named Xyz_title becomes this package plus ".Xyz"; everything
            // from the first underscore on is ignored.
            classNames[i] = MainActivity.class.getPackage().getName() + "." + getResources().getResourceEntryName(id).split("_")[0];
        }
        // The TypedArray is recycled once ids are read; it is not used after this line.
        entries.recycle();

        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new EntryAdapter());
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // false is passed as allowPlaylistAccess; the base class inflates the shared options menu
        // either way.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    void open(int position) {
        String name = classNames[position];
        // The store entry is not an activity, so it is recognised by its class name and handled
        // before the reflective start.
        if (name.equals(Market144710.class.getName())) {
            new Market144710().runIntent(this);
            return;
        }
        try {
            startActivity(new Intent(this, Class.forName(name)));
        } catch (ClassNotFoundException e) {
            // A resource name with no matching class crashes on tap instead of failing silently.
            throw new IllegalStateException("No screen " + name, e);
        }
    }

    private class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1 has a TextView as its root, which the cast in onBindViewHolder
            // relies on.
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind time,
                    // because the holder may be rebound to another row.
                    open(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }
}
