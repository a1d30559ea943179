/*
 * Shows a scalable list of VMG resources, named by the public fields of VmgConstants that start
 * with "vmg_". onCreate wires the two buttons and fills a VmgDemoAdapter with those names. Each
 * button press changes the adapter's scale by 10, up or down, and shows the new percent.
 */
package ru.talvovan.app_288000025840;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.VmgDemoAdapter;

import app.animation.ListViewUtils;
import app.animation.Logger;

import app.contacts.VmgConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class VMGDemoActivity extends BaseActivity implements View.OnClickListener {

    private VmgDemoAdapter vmgController;

    private TextView currValueText;

    /**
     * getFields returns public fields only, inherited ones included, in no guaranteed order; a
     * failure on one field is logged and the loop goes on.
     */
    private ArrayList<String> getVmgFieldNames() {
        ArrayList<String> items = new ArrayList<String>();

        for (Field field : VmgConstants.class.getFields()) {
            try {
                String name = field.getName();
                if (name != null && name.startsWith("vmg_")) {
                    items.add(name);
                }

            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return items;
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        setActionBarTitle("VMG-ресурсы");
        refreshActionBar();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.vmgDemoBtnInc:
                vmgController.changeScale(10.f);
                // Formats with no decimals and a literal percent sign, so a scalePercent of 110.0
                // shows as "110%".
                currValueText.setText(String.format("%.0f%%", vmgController.scalePercent));
                break;
            case R.id.vmgDemoBtnDec:
                vmgController.changeScale(-10.f);
                currValueText.setText(String.format("%.0f%%", vmgController.scalePercent));
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vmg_demo);

        currValueText = (TextView) findViewById(R.id.vmgDemoCurrValue);

        Button incBtn = (Button) findViewById(R.id.vmgDemoBtnInc);
        Button decBtn = (Button) findViewById(R.id.vmgDemoBtnDec);

        incBtn.setOnClickListener(this);
        decBtn.setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.vmgDemoListView);
        ListViewUtils.setup(listView, this, true);

        vmgController = new VmgDemoAdapter(this, getVmgFieldNames());
        listView.setAdapter(vmgController);
    }

}
