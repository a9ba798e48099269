/*
 * Lets the user pick images, choose a category from a spinner, and upload them. Images come from
 * the arguments at first, from saved state after recreation, and from picker result 88 afterwards.
 * All of them are shown in a ListView through one LocalImageAdapter that grows as more are picked.
 * Views are looked up through the activity, so its layout must hold them by onActivityCreated.
 * Upload checks network, images and category in turn, then hands off to ImageUploader and removes
 * this fragment.
 */
package com.dalvevio.LovePics.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevio.LovePics.PagerAdapter.LocalImageAdapter;
import com.dalvevio.LovePics.R;
import com.dalvevio.LovePics.utils.AppConstants;
import com.dalvevio.LovePics.utils.ImageUploader;
import com.dalvevio.LovePics.utils.NetworkUtils;
import com.dalvevio.LovePics.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareFragment  extends Fragment implements View.OnClickListener
{
    private ArrayList<Uri> selectedUris;
    private Spinner categorySpinner;
    private LocalImageAdapter imageAdapter;
    /**
     * Holds one id for each category name. Spinner position p maps to index p - 1 because position
     * 0 is a prompt.
     */
    private List<String> categoryIds;
    public static Fragment create(ArrayList<Uri> data)
    {
        ShareFragment fragment=new ShareFragment();
        Bundle extra=new Bundle();
        extra.putParcelableArrayList("ExtraImge",data);
        fragment.setArguments(extra);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedUris=getArguments().getParcelableArrayList("ExtraImge");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.miansharelayoute,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState!=null)
        {
            selectedUris=savedInstanceState.getParcelableArrayList("ExtraImge");
        }

        ArrayList<String> categoryNames=new ArrayList<>();
        // A prompt entry at position 0 that stands for no category selected.
        categoryNames.add(getString(R.string.selectGroub));
        String[] catogreis=getResources().getStringArray(R.array.catogreis);
        categoryNames.addAll(Arrays.asList(catogreis));
        categoryIds= Arrays.asList(getResources().getStringArray(R.array.catogreisIds));

        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getActivity(),R.layout.simple_spinner_dropdown_item, categoryNames){
            @Override
            public String getItem(int position) {

                if (position==0) {
                    return super.getItem(position);
                }
                else
                {
                    return super.getItem(position);
                }
            }
            @Override
            public long getItemId(int position) {

                if (position==0) {

                    return super.getItemId(position);
                }
                else
                {
                    return super.getItemId(position);
                }
            }


        };
        categorySpinner=  (Spinner) getActivity().findViewById(R.id.spinner2);
        categorySpinner.setAdapter(categoryAdapter);
        // Both the fab and button1 are routed to this fragment's onClick.
        getActivity().findViewById(R.id.fab).setOnClickListener(this);
        // Images carried in the arguments or saved state are shown as soon as the views are wired.
        if(selectedUris!=null){showImages(selectedUris);}
        getActivity().findViewById(R.id.button1).setOnClickListener(this);
    }
    private void showSnackbar(int textid,View v){
        Snackbar.make(v,textid, Snackbar.LENGTH_LONG).show();
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 88 && resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> selectedfromGalery=new ArrayList<>();
            // A multiple selection arrives as ClipData with a null getData; a single pick arrives
            // through getData.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data.getData()==null){
                ClipData clipData=data.getClipData();
                for (int i=0;i<clipData.getItemCount();i++){
                    Uri uri=clipData.getItemAt(i).getUri();
                    // skip pictures whose path and uri both mention "lovepics"
                    if(!uri.getPath().toLowerCase().contains("lovepics") || !uri.toString().toLowerCase().contains("lovepics"))selectedfromGalery.add(uri);
                }
            }
            else {
                selectedfromGalery.add(data.getData());
            }

            if(selectedfromGalery.size()>0){
                showImages(selectedfromGalery);}
        }
    }

    private void showImages(ArrayList<Uri> uris){
        // The first call creates the adapter and attaches it to the list; later calls append to
        // the same adapter.
        if(imageAdapter==null){
            ListView listView=(ListView)  getActivity().findViewById(R.id.SharelistView);
            listView.setDivider(null);
            listView.setDividerHeight(20);
            imageAdapter=new LocalImageAdapter(uris,getActivity());
            listView.setAdapter(imageAdapter);
        }
        else {
            imageAdapter.addListe(uris);
        }
    }
    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.button1:

                validateAndUpload(v);
                break;
            case R.id.fab:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Multiple selection is requested only on API 18 and above.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(intent,"Select Picture"),88);
                break;
        }
    }
    private void validateAndUpload(View v) {
        if(NetworkUtils.isNetAvailable(getActivity())){
            if(imageAdapter!=null){
                // Position 0 is the prompt, so a real category must be chosen.
                if (categorySpinner.getSelectedItemPosition()>0){
                    if(imageAdapter.getList().size()>0) {
                        // For example, spinner position 3 selects categoryIds index 2.
                        String catId=categoryIds.get(categorySpinner.getSelectedItemPosition()-1) ;
                        uploadImages(catId);
                    }
                    else{// snackbar
                        showSnackbar(R.string.ErrorOcuer,v);
                    }
                }
                else {
                    ((TextView)categorySpinner.getSelectedView().findViewById(R.id.text1)).setError(AppConstants.getSpanned(getString(R.string.selectGroub)));
                    // The error text is also set on the spinner's selected view.
                    showSnackbar(R.string.selectGroub,v);
                }
            }
            else // no imgs seleted
            {
                showSnackbar(R.string.selec_Image, v);
            }
        }
        else  // no Net
        {
            showSnackbar(R.string.net_is_not_availble,v);
        }
}


    private void uploadImages(String catId) {

        // The uploader receives the adapter's full list, and the thanks toast is shown right after
        // the call returns.
        new ImageUploader((AppCompatActivity)getActivity(), imageAdapter.getList(), catId).UploadImage();
        ToastHelper.showToast(R.string.thanks,getActivity(),Toast.LENGTH_SHORT,getActivity().findViewById(R.id.drawer_layout));
        // Looks itself up with its class name as the tag, removes itself, then pops the back
        // stack.
        Fragment current=getFragmentManager().findFragmentByTag(this.getClass().getName());
        getFragmentManager().beginTransaction().remove(current).commit();
        getFragmentManager().popBackStack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves every image added so far; onActivityCreated reads it back under the same key.
        if (imageAdapter!=null)outState.putParcelableArrayList("ExtraImge",imageAdapter.getList());
        super.onSaveInstanceState(outState);
    }

}
