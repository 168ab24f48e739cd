/*
 * Lists the element types the user can rename, filtered by the market for the EU/UK operation mode
 * read from settings. Each row shows the type's icon, its default name and its current custom
 * name. Tapping a row opens TextEnterActivity prefilled with the current name. The returned text
 * is saved through ElementNames, and the list is rebuilt by running applyOperationMode again.
 * selectedEntry connects the tap to the result that comes back later.
 */
package si.melnerix.eurolink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendaro.androidutils.CallAsync;
import com.rendaro.androidutils.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import si.melnerix.eurolink.database.ElementNames;
import si.melnerix.eurolink.database.AppSettings;

public class CustomElementsNamesActivity extends Activity {

    /**
     * The row tapped last; saveCustomName reads its type when the text-entry result arrives.
     */
    private ElementNameEntry selectedEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_custom_elements_names);

        StructureDisplayActivity.setStripedBackground(this
                , findViewById(R.id.device_structure_root));

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                selectedEntry = (ElementNameEntry) parent.getItemAtPosition(position);

                Intent intent = new Intent(CustomElementsNamesActivity.this, TextEnterActivity.class);
                // The prompt is prefilled with the custom name when one exists, otherwise with the
                // localized default name of the type.
                if (selectedEntry.customName != null) {
                    intent.putExtra("existing_text", selectedEntry.customName);
                }
                else {
                    String name = getString(selectedEntry.elementType.getTextRes());
                    intent.putExtra("existing_text", name);
                }
                // Request code 1 makes onActivityResult pass the entered text to saveCustomName.
                startActivityForResult(intent, 1);
            }
        });

        applyOperationMode();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                saveCustomName(data);
            }
        }
    }

    private void applyOperationMode() {
        // Starting from None means a failed settings read ends in the None branch: an error is
        // shown and the activity closes.
        AppSettings.OperationMode opMode = AppSettings.OperationMode.None;
        try {
            opMode = AppSettings.getOperationMode(CustomElementsNamesActivity.this);
        }
        catch (Exception e) {
            Log.d("Eurolink", "error", e);
            UiUtils.showError(this, String.format(getString(R.string.error_format), e.getMessage()));
        }

        switch (opMode) {
            case Eu:
                // load structure appropriate for EU market
                loadElementNames(Item.Market.Eu);
                break;
            case Uk:
                // load structure appropriate for UK market
                loadElementNames(Item.Market.Uk);
                break;
            case None:
                // just display a message
                UiUtils.showError(this
                        , getString(R.string.pleaseChooseOpModeEuUkFirst));
                // Without an operation mode there is no market to filter by, so the screen closes
                // instead of showing an empty list.
                finish();
                break;
        }
    }

    private void saveCustomName(Intent data) {
        // The text typed into TextEnterActivity; if saving it throws, the error is shown but the
        // list is still rebuilt afterwards.
        String customName = data.getStringExtra("comment_text");

        // let's save it
        try {
            // write name to db
            ElementNames.saveName(CustomElementsNamesActivity.this
                    , selectedEntry.elementType, customName);
        }
        catch (Exception e) {
            Log.d("Eurolink", "error", e);
            UiUtils.showError(this, String.format(getString(R.string.error_format), e.getMessage()));
        }

        // reload list
        applyOperationMode();
    }

    private void loadElementNames(final Item.Market market) {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.show();

        CallAsync.callAsync(new CallAsync.DataSource<ElementNameEntry[]>() {

            @SuppressWarnings("unchecked")
            @Override
            public ElementNameEntry[] get() {
                return loadEntries();
            }

            public ElementNameEntry[] loadEntries() {
                // convert item string-indexed hash map to integer type mapping array
                Set<Integer> elementIds = EulFileStore.itemTypesById.keySet();
                int[] inds = new int[elementIds.size()];
                int pos = 0;
                for (Integer key : elementIds)
                    inds[pos++] = key.intValue();

                Arrays.sort(inds);

                // map sorted keys to types in array
                ArrayList<Item.ElementType> types = new ArrayList<Item.ElementType>();
                for (int typeId : inds) {
                    Item.ElementType type = EulFileStore.getItemType(typeId);

                    // Result, ResultGraph and Empty are never offered for renaming. A type is kept
                    // only if its market is AllDealers or the chosen market; with Uk selected, an
                    // Eu-only type is dropped.
                    if (type != Item.ElementType.Result && type != Item.ElementType.ResultGraph &&
                            type != Item.ElementType.Empty &&
                            (type.getMarket() == Item.Market.AllDealers || type.getMarket() == market)) {
                        types.add(type);
                    }
                }

                // The array is sized after filtering, so every slot is filled by the loop below.
                ElementNameEntry[] presetEntries = new ElementNameEntry[types.size()];

                // create display entries from element types
                int entryIndex = 0;
                for (Item.ElementType elementType : types) {
                    ElementNameEntry entry = new ElementNameEntry();
                    entry.elementType = elementType;
                    // A null name here is treated by the row binding as no custom name.
                    entry.customName = ElementNames.getName(CustomElementsNamesActivity.this, elementType);

                    presetEntries[entryIndex++] = entry;
                }

                return presetEntries;
            }
        }, new CallAsync.Callback<ElementNameEntry[]>() {
            @Override
            public void onFailure(Exception e) {
                dialog.dismiss();
                Log.d("Eurolink", "error", e);
                UiUtils.showError(CustomElementsNamesActivity.this,
                        String.format(getString(R.string.error_format), e.getMessage()));
            }

            @Override
            public void onSuccess(final ElementNameEntry[] entries) {
                dialog.dismiss();

                final ListView listView = (ListView) findViewById(R.id.list);

                // itemTypeName is the adapter's default text target; getView overwrites it with
                // the localized type name.
                ArrayAdapter<ElementNameEntry> adapter = new ArrayAdapter<ElementNameEntry>(
                        CustomElementsNamesActivity.this
                        , R.layout.custom_elements_names_list_item
                        , R.id.itemTypeName, entries) {

                    public View getView(int position, View convertView, ViewGroup parent) {
                        //let default implementation create or reuse view
                        View view = super.getView(position, convertView, parent);

                        final ElementNameEntry entry = entries[position];

                        ImageView elementIcon = (ImageView) view.findViewById(R.id.elementIcon);
                        elementIcon.setImageResource(entry.elementType.getIconRes());

                        TextView itemTypeName = (TextView) view.findViewById(R.id.itemTypeName);
                        itemTypeName.setText(getString(entry.elementType.getTextRes()));

                        TextView value = (TextView) view.findViewById(R.id.value);
                        // With no custom name, the value column repeats the default name, so both
                        // columns show the same text.
                        if (entry.customName == null) {
                            value.setText(itemTypeName.getText());
                        }
                        else {
                            value.setText(entry.customName);
                        }

                        return view;
                    }
                };

                listView.setAdapter(adapter);
            }
        });
    }

    /**
     * Pairs an element type with its stored custom name, which is null when none is stored, for
     * one list row.
     */
    private static class ElementNameEntry {
        public Item.ElementType elementType;
        public String customName;
    }
}
