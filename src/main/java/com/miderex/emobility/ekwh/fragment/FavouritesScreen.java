/*
 * Shows the favourite chargers stored in the local database and refreshes them from the server.
 * onResume reloads every favourite from the DAO into a new adapter and carries over edit mode.
 * Outside edit mode, with a non-empty list, updateFavourites builds a ChargersByIdRequest from the
 * stored charger names, the credentials and the current location, then runs UpdateFavourites. When
 * that task succeeds, it writes fresh JSON for each charger the server returned, deletes the rest,
 * and replaces the list with chargers built from the response. Tapping a row opens
 * ChargerDetailScreen, and the edit button toggles the adapter's edit mode and the title.
 */
package com.miderex.emobility.ekwh.fragment;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.miderex.emobility.ekwh.Constants;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseLocationFragment;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.component.FavouriteChargerArrayAdapter;
import com.miderex.emobility.ekwh.data.FavouriteCharger;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.Charger;
import ekwh.model.Credentials;
import ekwh.model.request.BaseRequest;
import ekwh.model.request.ChargersByIdRequest;
import ekwh.model.response.FavouritesResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavouritesScreen extends BaseLocationFragment {

    /**
     * Holds the result of the last queryForAll in onResume; updateFavourites takes the charger
     * names from it.
     */
    private List<FavouriteCharger> chargers;
    private ListView favourites;
    private TextView infoText;
    private Button edit;

    public FavouritesScreen(UseCase useCase) {
        super(useCase);
    }

    public FavouritesScreen() {
        super(UseCase.UNKNOWN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_favourites, container, false);
        init(view, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // favourites stays null until init has run from onCreateView.
        if (favourites != null) {
            FavouriteChargerArrayAdapter oldAdapter = (FavouriteChargerArrayAdapter) favourites.getAdapter();
            // Edit mode lives in the adapter, so it is read from the old adapter before that
            // adapter is replaced and copied onto the new one.
            boolean isEdit = oldAdapter != null && oldAdapter.isEditMode();
            chargers = this.getBaseActivity().getDbHelper().getFavouritesDao().queryForAll();
            boolean isEmpty = chargers.isEmpty();
            FavouriteChargerArrayAdapter newAdapter = new FavouriteChargerArrayAdapter(getBaseActivity(), chargers);
            // The refresh is skipped in edit mode because its success handler installs a new
            // adapter that is not in edit mode.
            if (!isEdit) {
                if (chargers != null && !isEmpty) {
                    updateFavourites();
                }
            } else {
                newAdapter.setEditMode(true);
            }
            favourites.setAdapter(newAdapter);
            // An empty database hides the edit button and shows the empty-list hint.
            if (isEmpty) {
                edit.setVisibility(View.GONE);
                infoText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateFavourites() {
        if (chargers != null && !chargers.isEmpty()) {
            Credentials credentials;
            // Without an activity, EMPTY_CREDENTIALS is used. That case, or stored empty
            // credentials, sends a GET without contract id and password; otherwise a POST carries
            // them.
            if (this.getBaseActivity() != null) {
                credentials = this.getBaseActivity().getCredentials();
            } else {
                credentials = Constants.EMPTY_CREDENTIALS;
            }
            ChargersByIdRequest.Builder request;
            if (this.getBaseActivity() == null || credentials.equals(Constants.EMPTY_CREDENTIALS)) {
                // do not pass contract id and password
                request = new ChargersByIdRequest.Builder(BaseRequest.Method.GET);
            } else {
                request = new ChargersByIdRequest.Builder(BaseRequest.Method.POST);
                request.contract(credentials.getContractId())
                        .password(credentials.getPassword());
            }

            // Location is optional; without a fix the request carries no user coordinates.
            Location location = getMyCurrentLocation();
            if (location != null) {
                request.userLatitude(location.getLatitude());
                request.userLongitude(location.getLongitude());
            }
            // Each favourite is requested by its charger name, which is also the DAO id used when
            // the response is applied.
            for (FavouriteCharger favourite : chargers) {
                request.addCharger(favourite.getChargerName());
            }
            UpdateFavourites updateFavourites = new UpdateFavourites();
            updateFavourites.execute(request.build());
        }
    }

    private void init(View view, Bundle savedInstanceState) {
        getBaseActivity().setTitle(R.string.SCH_FV_TTL);

        favourites = (ListView) view.findViewById(R.id.lv_favourites);
        favourites.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row item is a FavouriteCharger, and the detail screen gets its Charger under
                // "EKWH_CHARGER_DETAIL".
                FavouriteCharger favouriteCharger = (FavouriteCharger) parent.getItemAtPosition(position);
                ChargerDetailScreen screen = new ChargerDetailScreen(useCase);
                screen.getArguments().putSerializable("EKWH_CHARGER_DETAIL", favouriteCharger.getCharger());
                getBaseActivity().replaceFragment(screen, true);
            }
        });

        infoText = (TextView) view.findViewById(R.id.tv_fav_empty_info);
        edit = (Button) view.findViewById(R.id.btn_edit_fav);
        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // notifyDataSetChanged at the end redraws the rows for the new mode. Leaving edit
                // mode with an empty adapter switches to the empty-list hint.
                FavouriteChargerArrayAdapter adapter = (FavouriteChargerArrayAdapter) favourites.getAdapter();
                adapter.toggleEditMode();
                if (adapter.isEditMode()) {
                    edit.setText(R.string.FLR_BTN_CANCEL);
                    getBaseActivity().setTitle(R.string.SCH_FV_TTL_EDIT);
                } else {
                    edit.setText(R.string.SCH_FV_BTN_EDIT);
                    getBaseActivity().setTitle(R.string.SCH_FV_TTL);
                    if (adapter.isEmpty()) {
                        infoText.setVisibility(View.VISIBLE);
                        edit.setVisibility(View.GONE);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sends the ChargersByIdRequest through RestAsyncTask with a progress bar and applies the
     * server's chargers to the database and the list.
     */
    private class UpdateFavourites extends RestAsyncTask<ChargersByIdRequest, FavouritesResponse> {

        private UpdateFavourites() {
            super(FavouritesScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_BAR);
        }

        @Override
        protected FavouritesResponse doInBack(RestClient restClient, ChargersByIdRequest request) {
            Log.i("ekwh", request.toString());
            return request.execute(restClient);
        }

        @Override
        protected void onRestPostSuccessExe(FavouritesResponse favouritesResponse) {
            // Does nothing once the fragment has no activity, since the DAO and adapter come from
            // it.
            if (getBaseActivity() != null) {
                RuntimeExceptionDao<FavouriteCharger, String> dao = getBaseActivity().getDbHelper().getFavouritesDao();
                Map<String, Charger> chargerMap = favouritesResponse.getChargerMap();
                FavouriteChargerArrayAdapter adapter = (FavouriteChargerArrayAdapter) favourites.getAdapter();
                int size = adapter.getCount();
                // Walks the adapter's current rows. A name found in the response has its stored
                // row loaded by id and its JSON replaced; a missing name is deleted. For example,
                // stored A, B and C with a response of {A, C} updates A and C and deletes B.
                for (int i = 0; i < size; i++) {
                    FavouriteCharger favouriteCharger = adapter.getItem(i);
                    String chargerName = favouriteCharger.getChargerName();
                    if (chargerMap.containsKey(chargerName)) {
                        FavouriteCharger data = dao.queryForId(chargerName);
                        data.setJson(chargerMap.get(chargerName).toJson());
                        dao.update(data);
                    } else {
                        // remove it from favourites
                        dao.delete(favouriteCharger);
                    }
                }
                // The new list comes from the response map values, so its order follows the map,
                // not the database, and each row is a new FavouriteCharger wrapping a server
                // Charger.
                if (!chargerMap.isEmpty()) {
                    List<FavouriteCharger> temp = new ArrayList<>();
                    for (Charger c : chargerMap.values()) {
                        temp.add(new FavouriteCharger(c));
                    }
                    FavouriteChargerArrayAdapter newAdapter = new FavouriteChargerArrayAdapter(getBaseActivity(), temp);
                    favourites.setAdapter(newAdapter);
                    newAdapter.notifyDataSetChanged();
                } else {
                    // Every favourite was deleted: the list empties, as on an empty resume.
                    favourites.setAdapter(new FavouriteChargerArrayAdapter(getBaseActivity(),
                            new ArrayList<FavouriteCharger>()));
                    edit.setVisibility(View.GONE);
                    infoText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
