package com.braletec.android.rmengineport.mobileextension;

import com.braletec.android.rmengineport.basics.FileIO;
import com.braletec.shared.ScriptExposed;

import java.util.Enumeration;
import java.util.Vector;

/** This utility class handles user interface for the Richmedia Mobile Script Library:
*    contact selection and file location selection.
*/
@ScriptExposed
public class UserDialog {	
    /** Phone book contact names */
    static Vector<String> names = new Vector<String>();
    /** Phone book contact ids */
    static Vector<String> contactIds = new Vector<String>();
    /** Phone book contact detail names */
    static Vector<String> subNames = new Vector<String>();
    /** Phone book contact detail values */
    static Vector<String> subValues = new Vector<String>();
    
    /** Reason code passed to onContactInfo when an entry was selected */
    private static int ACTION_SELECT = 0;
    /** Reason code passed to onContactInfo */
    private static int ACTION_CANCEL = 1;
    /** Reason code passed to onContactInfo */
    private static int ACTION_MORE = 2;
    
    private static String selectedPath = null;
    private static String currentDirectory = null;
            
    /**
     * At root, ".." is ignored and a non-empty selection replaces "/" instead of being appended.
     * Elsewhere ".." drops the last component. "" relists the same directory. Each call re-enters
     * refreshListing, so browsing continues until a path is chosen.
     */
    private static void changeDirectory(String selection) {
        if(currentDirectory.equals("/")){
            if(selection.equals("..")) return;
            if(!selection.equals("")) currentDirectory = selection;
        }else{
            if(selection.equals("..")){
                // Searching from length-2 skips the trailing slash: "/a/b/" finds '/' at index 2
                // and becomes "/a/".
                int pos = currentDirectory.lastIndexOf('/', currentDirectory.length()-2);
                if(pos != -1){
                    currentDirectory = currentDirectory.substring(0, pos+1);
                }else{
                    currentDirectory = "/";
                }
            }else{
                currentDirectory+=selection;
            }
        }
        try{
            refreshListing();
        }catch(Exception e){
            throw e;
        }
    }
    
    /**
     * Fills the shared static vectors so the callback can look entries up later; each item id is
     * the entry's position in names.
     */
    private static void showNames(String name, ListBrowser.ResultCallback callback) {
		Vector<String> names = UserDialog.names;
		Vector<String> ids = contactIds;
		
        int count = AndroidPhoneBookManager.getContactNames(names, ids);
        
        // With no contacts, only cancel is offered.
        int[] actions = count == 0 ? new int[] {ACTION_CANCEL} : new int[] {ACTION_SELECT, ACTION_CANCEL};
        int[] itemIds = new int[count];
        String[] labels = new String[count];
        for(int i=0;i<count;i++) {
            itemIds[i] = i;
            labels[i] = names.elementAt(i);
        }
        ListBrowser.showBrowser(name, itemIds, labels, actions, callback);
    }
    
    /**
     * Fills subNames/subValues for one contact; item ids are positions, later used to index
     * subValues.
     */
    private static void showSubNames(String name, String id, ListBrowser.ResultCallback callback) {
		Vector<String> names = subNames;
		Vector<String> values = subValues;
		
        int count = AndroidPhoneBookManager.getPhoneNumbers(id, names, values);
        
        int[] actions = count == 0 ? new int[] {ACTION_CANCEL} : new int[] {ACTION_SELECT, ACTION_CANCEL};
        int[] itemIds = new int[count];
        String[] labels = new String[count];
        for(int i=0;i<count;i++) {
            itemIds[i] = i;
            labels[i] = names.elementAt(i);
        }
        ListBrowser.showBrowser(name, itemIds, labels, actions, callback);
    }
	
    /**
     * ".." comes first unless at root, and item ids equal positions, so values[0] indexes strings
     * directly. chooseItem returns the item in values[0] and the action in values[1].
     */
    private static void refreshListing(){
        try {
            // Each listing starts with no selection, so a dismissed one returns none.
            selectedPath = null;
            Vector<String> entries = new Vector<String>();
            
            if (!"/".equals(currentDirectory))
                entries.addElement("..");

            Enumeration<String> files = FileIO.listDirectory(currentDirectory);
            while (files.hasMoreElements())
                entries.addElement(files.nextElement());

            int[] itemIds = new int[entries.size()];
            String[] labels = new String[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                itemIds[i] = i;
                labels[i] = entries.elementAt(i);
            }

            // 3: open folder, 0: select
            int[] actions = new int[] { 3, 0 };
            int[] values = ListBrowser.chooseItem(currentDirectory, itemIds, labels, actions);
            
            // Opening a directory or ".." navigates. Opening a plain file just relists the current
            // directory.
            if(values[1] == 3){
                String selection = labels[values[0]];
                if (selection.endsWith("/") || selection.equals("..")){
                    try{
                        changeDirectory(selection);
                    }catch(Exception e){
                        throw e;
                    }
                }else{
                    changeDirectory("");
                }
            }else if(values[1] == 0){
                String selectedFile = labels[values[0]];
                // At root the prefix is omitted, so "/a/" with "x.txt" gives "/a/x.txt". Only a
                // path ending in "/" ends the loop; anything else relists.
                selectedPath = (currentDirectory.equals("/")?"":currentDirectory) + selectedFile;
                if (selectedPath.equals("..") || !selectedPath.endsWith("/"))
                    changeDirectory("");
                
                
            }
        } catch (Exception e) {
            throw e;
        }
		
	}
	
    public static native void onContactInfo(int requestID, int eReasonCode, String name, String value);
    
    /******************************************************************************/
    
	@ScriptExposed
	public static int getContactInfo(final int requestId, final String prefix, final boolean grabAll) {
        try {
            // A null prefix becomes an empty list title.
            final String title = prefix == null ? "" : prefix;

            showNames(title, new ListBrowser.ResultCallback() {
                @Override
                public void onItemChosen(int action, int itemId) {
                    // Action 0 selects, action 2 is reported as ACTION_MORE, and any other action,
                    // such as the cancel (1) that Back gives, is reported as a cancel.
                    switch (action){
                        case 2:
                            onContactInfo(requestId, ACTION_MORE, null, null);
                            break;
                            
                        case 0:
                            if(grabAll) {
                                showSubNames(title, contactIds.elementAt(itemId), new ListBrowser.ResultCallback() {
                                    @Override
                                    public void onItemChosen(int action, int subItemId) {
                                        switch(action) {
                                        case 2:
                                            onContactInfo(requestId, ACTION_MORE, null, null);
                                            break;
                                        case 0:
                                            // itemId from the outer callback still indexes the
                                            // names filled by showNames.
                                            onContactInfo(requestId, ACTION_SELECT, names.elementAt(itemId), subValues.elementAt(subItemId));
                                            break;
                                        default:
                                            onContactInfo(requestId, ACTION_CANCEL, null, null);
                                            break;
                                        }
                                    }
                                });
                            } else {
                                onContactInfo(requestId, ACTION_SELECT, names.elementAt(itemId), null);
                            }
                            break;

                        default:
                            onContactInfo(requestId, ACTION_CANCEL, null, null);
                            break;
                    }
                }
            });

            // 0 means only that the list was shown; the choice arrives later through
            // onContactInfo. 1 means building the list threw.
            return 0;
        } catch (Exception e) {
            return 1;
        }
	}
	
	/** 
	 * Ask a file location to the user.
	 * @param startDirectory The directory the browsing starts in
	 * @return String path of the selected file on the file system, "" when none was chosen, or
	 * null on error
	 */
	@ScriptExposed
	public static String getLocationFromUser(String startDirectory) {
        try {
            // Browsing starts in startDirectory, and refreshListing returns once a path ending in "/" is
            // chosen.
            currentDirectory = startDirectory;
            refreshListing();
            // refreshListing clears selectedPath, so with no new selection none is returned.
            if(selectedPath == null) {
            	selectedPath = "";
            }
        } catch(Exception e){
            return null;
        }
        // A path chosen below root lacks its leading slash.
        return ((selectedPath.equals("") || selectedPath.startsWith("/") ? "" : "/") + selectedPath);
    }
}
