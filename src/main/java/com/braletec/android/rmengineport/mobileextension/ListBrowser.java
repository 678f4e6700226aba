/*
 * Shows a list of labelled items in its own ListActivity and reports back which item and action
 * the user picked. showBrowser packs the title, ids, values and actions into a static launch
 * intent, stores the callback in a static slot and starts the activity for a result. The activity
 * fills its list from values and offers the actions in a long-press context menu. It returns its
 * choice by adding selectedItem and selectedAction to that same static intent. The host must pass
 * the activity result to handleResult, which empties the slot and runs the callback. chooseItem
 * wraps this flow in a blocking call for background threads.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.braletec.android.richmedia.AppContext;

public class ListBrowser extends ListActivity
{
    
    /**
     * Set by showBrowser and reused by the activity as its result intent, so the selection extras
     * are merged into the launch extras.
     */
    private static Intent launchIntent = null;
    /**
     * Non-null while a browser is open. showBrowser refuses to open a second one until
     * handleResult clears it.
     */
    private static ResultCallback pendingCallback = null;

    public interface ResultCallback
    {
        /**
         * itemId is the value from ids at the chosen position, not the position itself.
         */
        public abstract void onItemChosen(int actionId, int itemId);
    }
    
    private Bundle extras = null;
    
    public static void handleResult(int requestCode, int resultCode, Intent data)
    {
        // The slot is cleared before the callback runs, so the callback may open another browser.
        ResultCallback callback = pendingCallback;
        pendingCallback = null;
        // RESULT_OK with data passes the chosen action and item. RESULT_CANCELED, for example
        // after the back key, reports (1, -1). Any other outcome reports (-1, -1).
        if ((Activity.RESULT_OK == resultCode) && (null != data))
        {
            callback.onItemChosen(data.getExtras().getInt("selectedAction"), data.getExtras().getInt("selectedItem"));
        }
        else
        {
            if ((Activity.RESULT_CANCELED == resultCode))
                callback.onItemChosen(1, -1);
            else
                callback.onItemChosen(-1, -1);
        }
    }

    /**
     * Returns false without launching when a browser is pending, when any array is null, or when
     * ids and values differ in length. The length of actions is not compared with them.
     */
    public static boolean showBrowser(String title, int[] ids, String[] values, int[] actions, ResultCallback callback)
    {
        boolean show = true;

        if (pendingCallback != null || ids == null || values == null || actions == null || values.length != ids.length)
        {
            // multiple calls to UI not supported!
            show = false;
        }
        else
        {
            pendingCallback = callback;

            Bundle extras = new Bundle();
            extras.putString("title", title);
            extras.putIntArray("actions", actions);
            extras.putIntArray("ids", ids);
            extras.putStringArray("values", values);

            launchIntent = new Intent(AppContext.engineHost.activity, ListBrowser.class);
            launchIntent.putExtras(extras);

            // handleResult does not look at the request code, so the host has to route only this
            // request to it.
            AppContext.engineHost.activity.startActivityForResult(launchIntent, 2);
        }

        return show;
    }

    public static int[] chooseItem(String title, int[] ids, String[] values, int[] actions)
    {
        // Holds the item id at index 0 and the action id at index 1, the reverse of the callback's
        // argument order.
        final int[] result = { -1, -1 };
        final Object lock = new Object();
        final boolean[] answered = { false };

        // the answer comes on the main thread, so waiting there would never end
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            return result;
        }

        boolean shown = showBrowser(title, ids, values, actions, new ResultCallback()
        {
            @Override
            public void onItemChosen(int actionId, int itemId)
            {
                result[0] = itemId;
                result[1] = actionId;
                synchronized (lock)
                {
                    try
                    {
                        // The flag is set under the lock, so a waiter that has not yet reached
                        // wait sees it and does not block.
                        answered[0] = true;
                        lock.notify();
                    }
                    catch(Exception e) {}
                }

            }
        });

        // no answer will ever come if the browser was not shown
        if (!shown)
        {
            return result;
        }

        synchronized (lock)
        {
            try {
                // Looping on the flag covers spurious wakeups and the case where the callback ran
                // before this thread took the lock.
                while (!answered[0])
                    lock.wait();
            }
            catch (Exception e) {}
        }

        return result;
    }

    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = null;

        try
        {
            info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        }
        catch (ClassCastException e)
        {
            return false;
        }

        int action = item.getItemId();
        // Here extras is still the launch-parameter field. The local Bundle declared next shadows
        // it only from that point on.
        int itemId = extras.getIntArray("ids")[info.position];
        
        Bundle extras = new Bundle();
        extras.putInt("selectedItem", itemId);
        extras.putInt("selectedAction", action);
        // putExtras merges selectedItem and selectedAction into the static intent that
        // handleResult later reads.
        launchIntent.putExtras(extras);
        
        setResult(RESULT_OK, launchIntent);

        finish();
        
        return false;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fullscreen is applied only when the setting equals "TRUE" exactly, since equals is
        // case-sensitive.
        if (AppContext.hideStatusBarValue.equals("TRUE"))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Get the launch parameters
        this.extras = this.getIntent().getExtras();
        // Extras are only present when the activity was started through showBrowser.
        if (this.extras == null)
            throw new IllegalStateException("incorrect ListBrowser activation");

        this.setTitle(this.extras.getString("title"));

        String[] values = this.extras.getStringArray("values");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values);
        setListAdapter(adapter);

        // Registers this activity to build the context menu shown on a long press of an item.
        getListView().setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = null;
        try
        {
            info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        }
        catch (ClassCastException e)
        {
            return;
        }

        String selectedValue = (String)getListAdapter().getItem(info.position);
        if (selectedValue != null)
        {
            menu.setHeaderTitle(selectedValue);

            int[] actions = this.extras.getIntArray("actions");
            String menuItemText = "";
            for (int i = 0; i < actions.length; i++)
            {
                int menuItemResId = -1;
                // Action codes become menu item ids, and onContextItemSelected returns that id as
                // the chosen action. Codes 1 and 2 both become id 1 with the open label, so a
                // caller cannot tell them apart afterwards.
                switch (actions[i])
                {
                    case 0:
                        menuItemResId = 0;
                        menuItemText = AppContext.strings.playLabel;
                        break;

                    case 1:
                    case 2:
                        menuItemResId = 1;
                        menuItemText = AppContext.strings.open;
                        break;

                    case 3:
                        menuItemResId = 3;
                        menuItemText = AppContext.strings.deleteLabel;
                        break;

                    case 4:
                        menuItemResId = 4;
                        menuItemText = AppContext.strings.playLabel;
                        break;

                    case 5:
                        menuItemResId = 5;
                        menuItemText = AppContext.strings.helpLabel;
                        break;

                    default:
                        break;
                }
                menu.add(0, menuItemResId, 0, menuItemText);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // A plain tap reports the first action in the list, or -1 when the actions array is empty.
        int action = -1;
        int[] actions = this.extras.getIntArray("actions");
        if (actions.length > 0)
            action = actions[0];

        int selectedItem = this.extras.getIntArray("ids")[position];

        Bundle extras = new Bundle();
        extras.putInt("selectedItem", selectedItem);
        extras.putInt("selectedAction", action);
        launchIntent.putExtras(extras);
        setResult(RESULT_OK, launchIntent);

        finish();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemSelected = false;
        
        int[] actions = this.extras.getIntArray("actions");
        int action = item.getItemId();
        // An options item counts as handled when its id equals any action code. Otherwise the
        // decision is left to the superclass.
        for (int i = 0; i < actions.length; i++)
        {
            if (actions[i] == action)
            {
                itemSelected = true;
                break;
            }
        }

        if (!itemSelected)
            itemSelected = super.onOptionsItemSelected(item);
        
        return itemSelected;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

}
