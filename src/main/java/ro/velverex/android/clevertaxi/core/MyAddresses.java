/*
 * Lists the user's saved addresses from repository.myAddressList. Tapping a row copies that
 * entry's fields and coordinates into the shared Repository and opens DateClient. A long-press
 * context menu renames or deletes an entry; each change is saved through repository.saveSettings
 * and the list is rebuilt. A row position is used directly as the myAddressList index, which holds
 * because refreshListView builds the rows in list order.
 */
package ro.velverex.android.clevertaxi.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ro.velverex.android.clevertaxi.extension.Address;
import ro.velverex.android.clevertaxi.granttaxi.R;

public class MyAddresses extends Activity
{
	private Repository repository = Repository.getInstance();
	private Context mContext;
	ListView myAddressesListView;
	Button b;
	ArrayAdapter <String> adapter;

	String[] listContent = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_addresses);
		
		mContext = MyAddresses.this;
		
		//<ListView>//
		myAddressesListView = (ListView)findViewById(R.id.listViewAddresses);
		myAddressesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The tapped position indexes myAddressList directly, since the rows were built in
				// the same order.
				Address mySelectedAddress = repository.myAddressList.get(position); 
				repository.address_details = mySelectedAddress.address_details;
				repository.building = mySelectedAddress.building;
				repository.street = mySelectedAddress.street;
				repository.streetNo = mySelectedAddress.streetNo;
				repository.entrance = mySelectedAddress.entrance;
				repository.localityName = mySelectedAddress.localityName;
				repository.currentLatitude = mySelectedAddress.gps_lat;
				repository.currentLongitude = mySelectedAddress.gps_lng;
				
				Intent i = new Intent(mContext, DateClient.class);
				startActivity(i);
			}
		});
		
		// Registering the list makes a long press open the context menu built in
		// onCreateContextMenu.
		registerForContextMenu(myAddressesListView);
		//</ListView>//
		
		//<Back>//
		Button b = (Button)findViewById(R.id.bBack);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		//</Back>//
		
		if (repository.myAddressList != null && repository.myAddressList.size() > 0)
			Toast.makeText(mContext, repository.MyAddressesInfoToast, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu header shows the entry's saved name.
		menu.setHeaderTitle(repository.myAddressList.get(info.position).name);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.address_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Both values are final so the rename listener can read them later. The index is the one
		// captured when the menu opened, so it is only valid if the list is not changed meanwhile.
		final int menuItemIndex = item.getItemId();
		final int listItemIndex = info.position;
		if(menuItemIndex == R.id.menuItemRename)
		{
			final Dialog dialog = new Dialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.rename_address);
			Button b = (Button)dialog.findViewById(R.id.bRenameAddress);
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					EditText et = (EditText)dialog.findViewById(R.id.etAddressName);
					String address_name = et.getEditableText().toString().trim();
					Address mySelectedAddress = repository.myAddressList.get(listItemIndex);
					// An empty name falls back to the selected entry's own address.
					if (address_name.equals(""))
						address_name = mySelectedAddress.street+" "+mySelectedAddress.streetNo+", "+mySelectedAddress.localityName;
					mySelectedAddress.name = address_name;
					repository.saveSettings(mContext);
					refreshListView();
					dialog.cancel();
				}
			});
			dialog.show();
		}
		else 
		if(menuItemIndex == R.id.menuItemDelete)
		{
			// Removing by index shifts the later entries down. The list is rebuilt right after so
			// the row positions match the list again.
			repository.myAddressList.remove(listItemIndex);
			repository.saveSettings(mContext);
			refreshListView();
			// With no entries left, the empty list is hidden and the "no addresses" text is shown
			// instead.
			if (repository.myAddressList.size() == 0) {
				myAddressesListView.setVisibility(View.GONE);
				findViewById(R.id.tvNoAddresses).setVisibility(View.VISIBLE);
			}
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume so renames, deletions or additions made elsewhere appear.
		refreshListView();

		if (repository.myAddressList.size() == 0) {
			myAddressesListView.setVisibility(View.GONE);
			findViewById(R.id.tvNoAddresses).setVisibility(View.VISIBLE);
		}
	}
	
	public void refreshListView() {
		// The from keys map in order to the to view IDs: address_name fills tvAddressTitle and
		// address fills tvAddress.
		String [] from = {"address_name","address"};
		int [] to = {R.id.tvAddressTitle,R.id.tvAddress};
		List<HashMap<String,String>> fillMaps = new ArrayList<HashMap<String,String>>();
		for(int i=0;i< repository.myAddressList.size();i++)
		{
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("address_name", repository.myAddressList.get(i).name);
			 // Building, entrance and locality must not be null, because equals is called on them.
			 // Example: street "Main", number "5", building "A2", entrance "" and locality "Town"
			 // give "Main 5 bl.A2, Town".
			 String address = repository.myAddressList.get(i).street + " " +  repository.myAddressList.get(i).streetNo;
			 if (!repository.myAddressList.get(i).building.equals(""))
				 address = address+" bl."+repository.myAddressList.get(i).building;
			 if (!repository.myAddressList.get(i).entrance.equals(""))
				 address = address+" sc."+repository.myAddressList.get(i).entrance;
			 if (!repository.myAddressList.get(i).localityName.equals(""))
				 address = address+", "+repository.myAddressList.get(i).localityName;
			 map.put("address", address);
			fillMaps.add(map);			
		}
		SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.my_addresses_row,from,to);
		myAddressesListView.setAdapter(adapter);
	}

}
