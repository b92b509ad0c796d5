/*
 * Lets the user pick, create and delete profiles, each one a file in the profiles directory under
 * the app's files directory, and choose one of three types with radio buttons. onCreate lists the
 * directory into the parallel arrays profiles and profileData, or into a single "default" entry
 * when nothing is listed, and marks the entry named by AC100.savedProfile. List clicks and the
 * name field set the static selection, and the radio buttons write a type into the selected entry.
 * The use button saves the list and sets AC100.savedProfile, and then the activity finishes.
 */
package de.lanlavel.AC100;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Profile extends Activity  {
	
	private ProfileListAdapter adapter;
	private View button;
	private EditText newProfileName; 
	private ListView profileList;
	/**
	 * Parallel to profiles, index for index.
	 */
	private ProfileData[] profileData;
	/**
	 * Buttons and their flags in the order pr_free, pr_small, pr_enter.
	 */
	private RadioButton[] propBtns=new RadioButton[3];
	private boolean[] props=new boolean[3];
	/**
	 * -1 means no list entry is selected, and the name in newProfileName is then taken as a new
	 * profile. The field is static and shared between instances; onCreate starts it at -1.
	 */
	static int selectedIndex=-1;
	/**
	 * Type code of the selection: 102, 115 or 101 for the three radio buttons.
	 */
	static byte selectedType;
	static String[] profiles;
	static String selectedName;
	/**
	 * Listed from the same directory as profiles; delete uses the same index for both.
	 */
	private static File[] files;
	static String profilesDir ; 
	static Context profileContext;

	
    @Override
    public void onStop() {
        super.onStop();
    }
    
    
    private final   View.OnTouchListener touchListener= new View.OnTouchListener(){
 		// Touching the name field drops the list selection so the name counts as new; returning
 		// false lets the field still handle the touch.
 		public boolean onTouch(View v,MotionEvent e){
 		   selectedIndex=-1;
 		   return false;
 		}
 		 };
 		 
 		    		
		private final AdapterView.OnItemClickListener itemClickListener= new ListView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	    	// position indexes profiles and profileData alike.
	    	selectedName=profiles[position];
	    	newProfileName.setText(selectedName);
	        selectedIndex=position;
	        selectedType=profileData[position].profileType;
	 		updateRadioChecks()	;
		}
		};
		
		
 		private final AdapterView.OnItemLongClickListener itemLongClickListener= new ListView.OnItemLongClickListener(){
 		public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
 			// Returns true, so the long press is consumed.
 			Toast.makeText(Profile.this, "Item in position " + position + " clicked",	Toast.LENGTH_LONG).show();
             return true;
 		}
 		};

 		
 		 public View.OnClickListener clickListener=new View.OnClickListener(){
				 public void onClick(View view) {   
					 int vId=view.getId();
					 // Delete acts on the name in the field, not on the selection; if no entry
					 // matches, nothing changes.
					 if (vId== R.id.proflöschen){
							 selectedName=newProfileName.getText().toString();
							 for(int p=0;p<profiles.length;p++){
								if(selectedName.compareTo(profiles[p])==0)
								 {if(p<files.length)files[p].delete();
								  // The entry is blanked instead of removed so adapter positions
								  // stay the same; saving skips names that start with a blank.
								  profiles[p]=" ";
								  // The "default" shown for an empty directory has no file.
								  // Selects the entry before the deleted one. Deleting entry 0
								  // selects entry 1, or "default" when there is no entry 1.
								  p--;
								  if(p<0)p=1;  //beim ersten Eintrag den folgenden waehlen
								  selectedName="default";
								  if(p<profiles.length)
							          selectedName=profiles[p];
								  newProfileName.setText(selectedName);
								  adapter.notifyDataSetChanged();
								  profileList.invalidate();
								  findViewById(R.id.profileView).invalidate(); 
								  return;
								  }
								}
								 return;
						  }
							 
						 // Each type button sets selectedType and, when an entry is selected,
						 // writes it into that entry, which the use button later saves.
						 if(vId==R.id.pr_free){selectedType=102;
						      if(selectedIndex>=0)
						    	{   profileData[selectedIndex].profileType=selectedType;
						    		updateRadioChecks();
						    	 }
						      else 
								updateRadioChecks();
						       return;
						      } 
						if(vId==R.id.pr_small){selectedType=115;
						     if(selectedIndex>=0)
								   {   profileData[selectedIndex].profileType=selectedType;
					                   updateRadioChecks();
					                   return;
					                   }
						      else
							    updateRadioChecks();
								 return;
								  }
						if(vId==R.id.pr_enter){selectedType=101;
    				      if (selectedIndex>=0)
    					   { profileData[selectedIndex].profileType=selectedType;
    					     updateRadioChecks();
    					     return;
    					       }
    					      else
    						   updateRadioChecks();
    					   return;
								   }
						if(vId==R.id.profverwenden){ 
							AC100.savedProfile=newProfileName.getText().toString();
							selectedName=AC100.savedProfile;
							boolean found=false;
								for(int i=0;i<profiles.length;i++){									
									// Every listed profile is saved with its current type, so type
									// changes from the radio buttons persist; blanked entries are
									// skipped.
									if(profiles[i].charAt(0)>' ')
									   profileData[i].save(profiles[i],profileData[i].profileType);				
									if(profiles[i].equals(selectedName))
								     found=true;  
								    }
							// A name that is not in the list is created with the selected type.
							if(!found ){   
								ProfileData  profileItem=new ProfileData(profileContext);
								profileItem.load(selectedName,selectedType);
								profileItem.save(selectedName,selectedType);
								}
							}
						else if(vId!=R.id.profAbbruch)
							return;
						// Both the use and the cancel buttons end here; any other view has already
						// returned.
						try{
						   finish();	
						  }
						catch(Throwable e)
						  {                     		
				         }
						
				 }
 		 };
						

/**
 * Checks exactly one button: 101 the third, 115 the second, and 102 or any other value the first.
 * An unknown type falls through and is rewritten to 102, so 7 becomes 102.
 */
private void updateRadioChecks(){
		switch (selectedType){
		case 101: props[0]=false;props[1]=false;props[2]=true;break;
		case 115: props[0]=false;props[1]=true;props[2]=false;break;
		default: selectedType=102;
		case 102: props[0]=true;props[1]=false;props[2]=false;break;		
		}
		for(int i=0;i<3;i++){
			propBtns[i].setChecked(props[i]);
			propBtns[i].invalidate();
		 } 
		  
	}
        
        @Override
        public void onStart() {
            super.onStart(); 		
	
        }

/**
    * Initialize the activity.
     */
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    profileContext=this;
    // Static fields outlive the activity, so each creation resets them.
    selectedIndex=-1;
    profileData=null;
    profiles=null;
    try {
		profilesDir=getFilesDir().getCanonicalPath()+"/profiles";
		File profileDir= new File(profilesDir);    
        // list and listFiles read the same directory; profileData is filled only when the listing
        // has entries.
        profiles= profileDir.list();
        files=profileDir.listFiles();
        if(profiles.length>0)
         {profileData=new ProfileData[profiles.length];	
	      for(int i=0;i<profiles.length;i++)
	         {profileData[i]=new ProfileData(profileContext);
	          profileData[i].load(profiles[i],(byte)102);	
		      }
		  }
	} catch (IOException e) {
	}
     
      // An empty listing leaves profileData null and gives a single "default" entry, which is
      // selected.
      if(profileData==null){
    	profileData=new ProfileData[1];	
    	profileData[0]=new ProfileData(profileContext);
    	profileData[0].load("default",(byte)102);
       profiles=new String[1];
       profiles[0]="default";
        selectedIndex=0;
      }
       
        //initialisiere selectedIndex und selectedName
        selectedName=AC100.savedProfile;
		       // Marks the entry named by AC100.savedProfile; with no match, selectedIndex keeps
		       // its value.
		       for(int i=0;i<profiles.length;i++){
		    		if(selectedName.compareTo(profiles[i])==0){
		                selectedIndex=i;
		                break;
		       }
        }

        setContentView(R.layout.profile);
       
        profileList=(ListView)findViewById(R.id.profiles);
        adapter=new  ProfileListAdapter(this,R.layout.proflistrow,profiles,profileData);
        profileList.setAdapter(adapter);
        profileList.setFocusable(true);
        profileList.requestFocus();
        profileList.setTextFilterEnabled(true);
           
        profileList.setOnItemClickListener(itemClickListener);
        profileList.setOnItemLongClickListener(itemLongClickListener);
      
		newProfileName=(EditText) findViewById(R.id.newProfile);
    	newProfileName.setOnTouchListener(touchListener);  	
    	newProfileName.setText(selectedName);
        
    			
    	button=findViewById(R.id.profverwenden);
        button.setOnClickListener(clickListener);
        
        button=findViewById(R.id.profAbbruch);
        button.setOnClickListener(clickListener);
    

        button=findViewById(R.id.proflöschen);
        button.setOnClickListener(clickListener);
      
        
        // The buttons are looked up before updateRadioChecks, which sets all three.
        propBtns[0]=(RadioButton)findViewById(R.id.pr_free);
        propBtns[0].setOnClickListener(clickListener);
    
        propBtns[1]=(RadioButton)findViewById(R.id.pr_small);
        propBtns[1].setOnClickListener(clickListener);
    
        propBtns[2]=(RadioButton)findViewById(R.id.pr_enter);
        propBtns[2].setOnClickListener(clickListener);
        
        // The type shown comes from the selected entry, or 102 when none is selected.
        if(selectedIndex>=0)
        selectedType=profileData[selectedIndex].profileType; 
        else
        selectedType=102;  
        updateRadioChecks();
     		
  }
}
