/*
 * Lists the files in the privivia folder on external storage whose names end with one of the
 * extensions passed in the starting intent, sorted by path, and returns the tapped file's absolute
 * path to the caller. onCreate fills the ficheiros array and builds the names in that same order,
 * so a clicked list position indexes straight back into the array.
 */
package com.privivia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lista os ficheiros da pasta privivia com as extensoes pedidas em "accepted_file_extensions".
 * Um toque devolve o caminho completo em "file_path" com RESULT_OK.
 */
public class FilePickerActivity extends ListActivity {

	private File[] ficheiros;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ArrayList<String> extensoes = getIntent().getStringArrayListExtra(
				"accepted_file_extensions");
		File pasta = new File(Environment.getExternalStorageDirectory() + "/privivia");
		ficheiros = pasta.listFiles(new FileFilter() {
			public boolean accept(File f) {
				for (String extensao : extensoes) {
					if (f.isFile() && f.getName().endsWith(extensao)) {
						return true;
					}
				}
				return false;
			}
		});
		// listFiles gives null when the folder does not exist or cannot be read; an empty array
		// lets the sort and the adapter run and shows an empty list.
		if (ficheiros == null) {
			ficheiros = new File[0];
		}
		Arrays.sort(ficheiros);
		String[] nomes = new String[ficheiros.length];
		for (int i = 0; i < ficheiros.length; i++) {
			nomes[i] = ficheiros[i].getName();
		}
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, nomes));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent resultado = new Intent();
		resultado.putExtra("file_path", ficheiros[position].getAbsolutePath());
		setResult(RESULT_OK, resultado);
		finish();
	}
}
