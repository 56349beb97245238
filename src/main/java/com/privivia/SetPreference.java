/*
 * Lets the user edit the app's settings and turn recorded tracks into GPX or KML files. Two export
 * entries open a file picker limited to .csv files. onActivityResult then stores the picked path
 * and the derived output path in mFilePath and mFileSave before calling the matching converter, so
 * those fields must be set before either converter runs. Two other entries open custom dialogs:
 * one sets a chronometer start time and one sets the red and yellow speed thresholds. Both write
 * to the separate "prefPriviviaSave" file. The change listener is registered in onResume and
 * removed in onPause, and it keeps list summaries current; choosing "2" for pref_KM asks for a
 * number that is saved as "unidade1".
 */
package com.privivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

public class SetPreference extends PreferenceActivity implements
										SharedPreferences.OnSharedPreferenceChangeListener 
{	
	/**
	 * Full path of the .csv chosen in the picker; the converters read it as their input.
	 */
	private String mFilePath;
	/**
	 * Output path, built by replacing every ".csv" in mFilePath with ".gpx" or ".kml", for example
	 * "/sdcard/privivia/trip.csv" becomes "/sdcard/privivia/trip.gpx", so the result lands beside
	 * the input file.
	 */
	private String mFileSave;
	// Setar cronometro
	public int values1=0, values2=0, values3=0;
	/**
	 * values1, values2 and values3 are the hour, minute and second shown in the chronometer
	 * dialog; hours stay within horaMinima..horaMaxima (0..23) and the other two within
	 * downrange..minutoMaximo (0..59).
	 */
	public int values4=0, horaMaxima=23, horaMinima=0, minutoMaximo=59, downrange=0;
	/**
	 * Speed thresholds for route colouring; red and yellow are reloaded from saved preferences
	 * each time the dialog opens, and valueSpeedMax is the point where the + buttons wrap.
	 */
	public int valueSpeedRed=90,valueSpeedYellow=50, valueSpeedMax=180;
	/**
	 * Text shown as the summary of the "StartChronometer" entry, always built as
	 * hour:minute:second.
	 */
	public String cronometroStart="00:00:00";
	/**
	 * Pads to at least two digits, so 5 is shown as "05" and 23 stays "23".
	 */
	private DecimalFormat f00 = new DecimalFormat("00");

    // Chamada inicial
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// adicionado para evitar que a janela se apague quando o Privivia inicia.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
        // retirado a barra de notificação
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The findPreference lookups below depend on keys defined in this resource; findPreference
		// returns null for an unknown key, so each key must exist before a listener can be
		// attached to it.
		addPreferencesFromResource(R.xml.preferencias);
		
		Preference PrefGpx = findPreference("ExportGpx");
        PrefGpx.setOnPreferenceClickListener(new OnPreferenceClickListener(){
            
			public boolean onPreferenceClick (Preference preference){
                
                // Request code 2 marks this pick as a GPX export; onActivityResult routes on that
                // number.
                Intent intent = new Intent(getBaseContext(), FilePickerActivity.class);
                // Filtrando tipos de arquivos
                ArrayList<String> extensions = new ArrayList<String>();
                extensions.add(".csv");
                // The picker gets the list of allowed extensions and reports the chosen file back
                // under "file_path".
                intent.putExtra("accepted_file_extensions", extensions);
                startActivityForResult(intent, 2);
                return true;
            }
        });
		
		Preference PrefKml = findPreference("ExportKml");
        PrefKml.setOnPreferenceClickListener(new OnPreferenceClickListener(){
            
			public boolean onPreferenceClick (Preference preference){
                
                Intent intent = new Intent(getBaseContext(), FilePickerActivity.class);
                // Filtrando tipos de arquivos
                ArrayList<String> extensions = new ArrayList<String>();
                extensions.add(".csv");
                intent.putExtra("accepted_file_extensions", extensions);
                // Request code 3 selects the KML branch in onActivityResult.
                startActivityForResult(intent, 3);
                return true;
            }
        });
		
		// Botão de inicio do cronometro
		Preference PrefChronometer=findPreference("StartChronometer");
		// Shows the in-memory value, which is "00:00:00" each time the activity is created; the
		// saved "cronometroStart" is not read back here.
		PrefChronometer.setSummary(cronometroStart);
		PrefChronometer.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{ 
	         public boolean onPreferenceClick(Preference preference)
	         { 
	        	// Returning true tells the framework the click was handled.
	        	showChronometerDialog();
	               return true; } }); 
		
		// Botão de colocar escala de velocidade para colorir a rota
		Preference PrefColorSpeed=findPreference("ColorSpeed");
		PrefColorSpeed.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{ 
	         public boolean onPreferenceClick(Preference preference)
	         { 
	        	 showSpeedColorDialog();
	               return true; } }); 
	}
	
	/**
	 * Acts only on RESULT_OK. Cancelled picks, unknown request codes and results without
	 * "file_path" leave both path fields unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    if (data.hasExtra("file_path")) {
                    	// Obtive o nome do arquivo
                        File f = new File(data.getStringExtra("file_path"));
                        // The path is stored in a field rather than passed along because
                        // SaveTrackGPX reads its input and output paths from mFilePath and
                        // mFileSave.
                        mFilePath=f.getPath();
                        // Troco a extensão e gero o nome final para gravar
                        mFileSave =mFilePath.replace(".csv",".gpx");
                        // Chamo o gravador de gpx
                        SaveTrackGPX();
                    }
                    break;
                case 3:
                    if (data.hasExtra("file_path")) {
                    	// Obtive o nome do arquivo
                        File f = new File(data.getStringExtra("file_path"));
                        mFilePath=f.getPath();
                        // Troco a extensão e gero o nome final para gravar
                        mFileSave =mFilePath.replace(".csv",".kml");
                        // Chamo o gravador de kml
                        SaveTrackKML();
                    }
                    break;
            }
        }
    }
	
	/**
	 * Reads mFilePath one line at a time, treating each line as lat;lon;ele;time, and writes a
	 * single GPX track segment to mFileSave. Nothing is written unless external storage can be
	 * written. An IOException shows an error toast.
	 */
	public void SaveTrackGPX()
	{
        // Verificar se o usuario não colocou em diretorio errado ou cancelar
        if(mFileSave=="") 
        {
        	// Shown when no output name is available, so the user knows no file was chosen.
        	Toast.makeText(getApplicationContext(), R.string.stFileSelect, Toast.LENGTH_SHORT).show();
        }
        else
        {
	         try 
	         {
	        	String keyRead="";
	        	String linha2="";
	        	
	        	File sdcard = Environment.getExternalStorageDirectory();
	 	        // When external storage is not writable, the method returns without output or
	 	        // message.
	 	        if( sdcard.canWrite() ) 
	 	        {
	 	        	/*
	 	        	 * Verifica se existe o diretorio privivia e se não cria. 
	 	        	 * */
	 	        	File f=new File(sdcard+"/privivia");
	 	        	if(!f.isDirectory())
	 	        	{
	 	        		// Creates the folder under external storage; the output itself goes to
	 	        		// mFileSave, which need not be inside it.
	 	        		f.mkdirs();
	 	        	}
		            File fileSave=new File(mFileSave);
		            // Opening the writer creates or empties the output file before any input is
		            // read.
		            FileWriter fileWriter = new FileWriter(fileSave);
		            BufferedWriter out = new BufferedWriter(fileWriter, 8192);
		            // Carregar o arquivo .csv e transforma em um arquivo gpx
		            File fLoad = new File(mFilePath);
		            FileReader fRead = new FileReader(fLoad);
		            BufferedReader leitor = new BufferedReader(fRead, 8192);
		            // Gerando o xml header
		            keyRead = leitor.readLine();
		            // An empty file has no first line: it is taken as a record with no latitude.
		            if(keyRead == null)
		            {
		            	keyRead="";
		            }
		            // Quebrando a linha em Sub-Strings para converter
		            String[] items=keyRead.split(";");
		            // The first record must carry latitude and longitude; otherwise both streams
		            // are closed and the output stays empty. split drops trailing empty fields, so
		            // each record also needs non-empty elevation and time for items[2] and
		            // items[3] to exist.
		            if(items[0].isEmpty() || items[1].isEmpty())
		            {
		            	out.close();
		            	leitor.close();
		            }
		            else
		            {
		            	// Gerando o xml gpx
			            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"); 
	        			out.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"\n");
	        			out.write( "     version=\"1.1\"\n");
	        			out.write("     creator=\"Privivia 2.0\">\n");
	        			out.write("  <metadata>\n");
	        			out.write("     <link href=\"http://www.tracklog.example/tracker\">\n");
	        			out.write("        <text>Privivia</text>\n");
	        			out.write("     </link>\n");
	        			// Gera o header <time>2008-04-05T00:22:11Z</time>
	        			out.write("     <time>" + items[3] + "</time>\n");
	        			out.write("  </metadata>\n");
	        			// Inclui o nome da rota
	        			out.write("  <trk>\n      <name>"+getString(R.string.stTRKname)+"</name>\n");
	        			out.write(" <trkseg>\n");
	        			// The first record was already consumed to build the header, so it is
	        			// written here as the first track point before the loop reads the rest.
	        			out.write( "  <trkpt lat=\"" + items[0] + "\" lon=\"" + items[1] + "\">\n");
	        			out.write( "    <ele>" + items[2] + "</ele>\n");
	        			out.write( "    <time>" + items[3] + "</time>\n");
	        			out.write( "  </trkpt>\n");
			            // Reads until end of file; each line yields one trkpt with lat, lon,
			            // elevation and time copied as text, with no number parsing.
			            while(true)
			            {
			            	linha2 = leitor.readLine();
			            	if(linha2 == null)
			            	{
			            		break;
			            	}
			            	items=linha2.split(";");
			            	// The first record with an empty latitude or longitude ends the track,
			            	// and any lines after it are ignored.
			            	if(items[0].isEmpty() || items[1].isEmpty())
				            {
				            	break;
				            }
			            	// <trkpt lat="-24.024180" lon="-46.489729">
			        		out.write( "  <trkpt lat=\"" + items[0] + "\" lon=\"" + items[1] + "\">\n");
			        		// <ele>4.46</ele>
			        		out.write( "    <ele>" + items[2] + "</ele>\n");
			        		// <time>2008-04-05T00:22:12Z</time>
			        		out.write( "    <time>" + items[3] + "</time>\n");
			        		// </trkpt>
			        		out.write( "  </trkpt>\n");
			            }
			            // terminou tudo fecha track, segment e gpx
			            out.write("  </trkseg>\n </trk>\n</gpx>\n");
			            // Closing flushes the 8192-character buffer; without it the tail of the
			            // file, including the closing tags, would not reach storage.
			            out.close();
			            leitor.close();
	 	        	}
		        }
            }
            catch (IOException e) 
            {
            	// Reports any read or write failure after the output may already have been partly
            	// written.
            	Toast.makeText(getApplicationContext(), R.string.stFileError, Toast.LENGTH_SHORT).show();
             }
        }
	}
	
	// Converte o arquivo .csv selecionado em um arquivo kml
	public void SaveTrackKML()
	{
		// Verificar se o usuario não colocou em diretorio errado ou cancelar
		String entrada, DocumentName, PlacemarkName;
		// Names for the KML document and placemark are taken from the input and output file names.
		int index;
		
        // Shows the same "select a file" toast as the GPX export when there is no output name.
        if(mFileSave=="") 
        {
        	Toast.makeText(getApplicationContext(), R.string.stFileSelect, Toast.LENGTH_SHORT).show();
        }
        else
        {
        	entrada=mFilePath;
        	index=entrada.lastIndexOf("/");
        	// Keeps the text after the last '/', so "/sdcard/privivia/trip.csv" gives "trip.csv";
        	// with no '/', lastIndexOf gives -1 and the whole string is kept.
        	DocumentName=entrada.substring(index+1, entrada.length());
        	entrada=mFileSave;
        	// The placemark is named after the output file, for example "trip.kml".
        	PlacemarkName=entrada.substring(entrada.lastIndexOf("/")+1, entrada.length());
	         try 
	         {
	        	String keyRead="";
	        	String linha2="";
	        	
	        	File sdcard = Environment.getExternalStorageDirectory();
	 	        if( sdcard.canWrite() ) 
	 	        {
	 	        	/*
	 	        	 * Verifica se existe o diretorio privivia e se não cria. 
	 	        	 * */
	 	        	File f=new File(sdcard+"/privivia");
	 	        	if(!f.isDirectory())
	 	        	{
	 	        		f.mkdirs();
	 	        	}
		            File fileSave=new File(mFileSave);
		            // As in the GPX export, this creates or empties the output before the input is
		            // read.
		            FileWriter fileWriter = new FileWriter(fileSave);
		            BufferedWriter out = new BufferedWriter(fileWriter, 8192);
		            // Carregar o arquivo .csv e transforma em um arquivo kml
			        File fLoad = new File(mFilePath);
			        FileReader fRead = new FileReader(fLoad);
			        BufferedReader leitor = new BufferedReader(fRead, 8192);
			        // Gerando o xml kml
			        out.write("" +
			        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
			        "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"\n" +
			        "     xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n"+ 
			        "<Document>\n"+
			        "    <name>"+DocumentName+"</name>\n" + 
			        "    <Style id=\"PriviviaStyle\">\n" +
				    "        <LineStyle>\n" +
				    "            <color>ff00ffff</color>\n" +
				    "            <width>5</width>\n" +
				    "        </LineStyle>\n" +
				    "    </Style>\n"+
				    "    <Folder>\n"+
				    "        <name>Track</name>\n" + 
				    "        <open>1</open>\n" +
				    "        <Placemark>\n"+
				    "            <name>"+PlacemarkName+"</name>\n" + 
				    "            <open>1</open>\n" +
				    "            <Snippet maxLines=\"0\"></Snippet>\n"+ 
				    "            <description>Generated by Privivia</description>\n"+
				    "            <styleUrl>#PriviviaStyle</styleUrl>\n" + 
				    "            <LineString>\n"+
				    "                <extrude>1</extrude>\n" + 
				    "                <tessellate>1</tessellate>\n" +
				    "                <coordinates>\n"
			        ); 
			        	            
		            // Unlike the GPX export, there is no header record, so every line from the
		            // first one becomes a coordinate until end of file or a line without lat or
		            // lon.
		            while(true)
		            {
		            	linha2 = leitor.readLine();
		            	if(linha2 == null)
		            	{
		            		break;
		            	}
		            	// KML expects lon,lat,alt, so the fields are swapped:
		            	// "-25.484099;-51.213316;915;t" is written as "-51.213316,-25.484099,915".
		            	String[] items=linha2.split(";");
		            	if(items[0].isEmpty() || items[1].isEmpty())
			            {
			            	break;
			            }
			            //  <coordinates>
				        //         -51.213316,-25.484099,915
			            out.write("                    " + items[1] + "," + items[0] + "," + items[2]+"\n");
		            }
		            // terminou tudo fecha coordenadas, placemark e kml
		            out.write("" +
		            "                </coordinates>\n" + 
		            "            </LineString>\n" +
		            "            <altitudeMode>relativeToGround</altitudeMode>\n" +
		            "        </Placemark>\n" +
		            "    </Folder>\n" +
		            "</Document>\n" +
		            "</kml>\n"
			        );
		            // Closing flushes the buffered closing tags to the file.
		            out.close();
		            leitor.close();
	 	        	}
		        }
	         catch (IOException e) 
	         {
	         Toast.makeText(getApplicationContext(), R.string.stFileError, Toast.LENGTH_SHORT).show();
	         	}
	        }
	}
	
	@Override	
	protected void onResume() 
	{
	    super.onResume();
	
	    // getAll returns only keys that hold a stored value, so a list preference that was never
	    // saved keeps the summary from the XML.
	    Map<String, ?> sharedPreferencesMap = this.getPreferenceScreen().getSharedPreferences().getAll();
	
	    //Loop over this map to set the initial summary text for all the list preferences
	    for(Map.Entry<String,?> entry : sharedPreferencesMap.entrySet()) 
	    {
	        // A stored key with no entry on this screen returns null, and the instanceof test then
	        // skips it.
	        Preference pref = findPreference(entry.getKey());
	        // If the preference is a list preference, then set the summary text for it
	        if (pref instanceof ListPreference) 
	        {
	            ListPreference listPref=(ListPreference)pref;
	            pref.setSummary(listPref.getEntry());
	        }   
	    }
	    // Registered here and removed in onPause, so summary updates and the pref_KM dialog happen
	    // only while the screen is in front.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() 
	{
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
	    // For a key not on this screen, pref is null and valor stays "", so the pref_KM branch
	    // cannot fire.
	    Preference pref = findPreference(key);
	    String valor="";
	   
	    // If the preference is a list preference, then set the summary text for it
	    if (pref instanceof ListPreference) 
	    {
	        ListPreference listPref=(ListPreference)pref;
	        pref.setSummary(listPref.getEntry());
	        // getValue gives the stored value, not the text shown, so the check below compares
	        // against "2".
	        valor=listPref.getValue().toString();
	    } 
   
	    // Selecionei opção salvar user2 e quer alterar um valor
	    if(key.equals("pref_KM") && valor.equals("2"))
	    {
            // Each change of pref_KM to "2" opens a dialog asking for a number.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // Create a text input box dialog
            alert.setTitle(R.string.stInput);
            final EditText input = new EditText(this);
            // Phone input gives a keypad with digits and separators; the text is still parsed
            // below.
            input.setInputType(InputType.TYPE_CLASS_PHONE);            
            alert.setView(input);
            alert.setPositiveButton(R.string.stOk, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	String value=input.getText().toString();
                	if(value.length()==0)
                	{
                		// An empty field counts as "1".
                		value="1";
                	}
                	// Accepts a comma as the decimal mark: "1,609" becomes "1.609" and parses to
                	// 1.609.
                	String entrada=value.replace(",", ".");
                	double temp=0.0;
                	try
                	{
                		// If parsing fails, the error dialog is shown and "unidade1" is left as it was.
                		temp = Double.parseDouble(entrada);
                	}
                    catch (NumberFormatException e)
                    {
                    	new AlertDialog.Builder(SetPreference.this).setTitle(value).setMessage(R.string.stWrongNumber).setPositiveButton(R.string.stOk, null).show();
                    	return;
                    }
                	// The number is saved in the separate "prefPriviviaSave" file in mode 0, the
                	// private mode, not in this screen's default preferences.
                	SharedPreferences prefPrivivia = getSharedPreferences("prefPriviviaSave",0);
     		   	    SharedPreferences.Editor editor = prefPrivivia.edit();
     		   	    // Colocar 1.0 como default se o edit1 estiver vazio.
     		   	    editor.putString("unidade1",String.valueOf(temp));
     		   	    // commit writes at once; String.valueOf stores a double form, so typing "3"
     		   	    // saves "3.0".
     		   	    editor.commit();
                }
            });
            // Cancelling leaves "unidade1" as it was, while pref_KM stays set to "2".
            alert.setNegativeButton(R.string.stCancel, new DialogInterface.OnClickListener()
            {
            	public void onClick(DialogInterface dialog, int whichButton)
            	{
                // Canceled.
            	}
            });
            alert.show();
	    	
	    	
	    	
	    }
	    
	}
	
	public void showChronometerDialog() 
	{
		// custom dialog
		final Dialog dialog = new Dialog(this);
		// The layout must provide every id looked up below, since each result is used without a
		// null check.
		dialog.setContentView(R.layout.layoutcronometro);
		Button upButton1 = (Button) dialog.findViewById(R.id.upButton1);
		Button upButton2 = (Button) dialog.findViewById(R.id.upButton2);
		Button upButton3 = (Button) dialog.findViewById(R.id.upButton3);
		Button downButton1 = (Button) dialog.findViewById(R.id.downButton1);
		Button downButton2 = (Button) dialog.findViewById(R.id.downButton2);
		Button downButton3 = (Button) dialog.findViewById(R.id.downButton3);
		Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOk);
		Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
		final EditText editText1 = (EditText) dialog.findViewById(R.id.numberEditText1);
		final EditText editText2 = (EditText) dialog.findViewById(R.id.numberEditText2);
		final EditText editText3 = (EditText) dialog.findViewById(R.id.numberEditText3);
		dialog.setTitle(R.string.stIniciarCronometro);
		// popular o layout com texto que já estava salvo
		editText1.setText(f00.format(values1));
		editText1.setTextColor(Color.BLACK);
		editText2.setText(f00.format(values2));
		editText2.setTextColor(Color.BLACK);
		editText3.setText(f00.format(values3));
		editText3.setTextColor(Color.BLACK);
		
		// comportamento dos botoes + e -	
	    upButton1.setOnClickListener(new View.OnClickListener() 
		{
		public void onClick(View v) 
	    {
	    	// Adds one while the hour is in range, then wraps past the top: 23 becomes 24, then
	    	// horaMinima, 0. An hour already outside the range stays as it is.
	    	values1 = (values1 < horaMinima || values1 > horaMaxima) ? values1 : values1 + 1;
	    	if (values1 > horaMaxima) 
	    	{
	    	values1 = horaMinima;
	    	}
	    	editText1.setText(f00.format(values1));
	    }
	    });

	    downButton1.setOnClickListener(new View.OnClickListener() 
	    {
	    public void onClick(View v) 
	    {
	    	// Mirror of the + button: 0 becomes -1, then wraps to horaMaxima, 23.
	    	values1 = (values1 < horaMinima || values1 > horaMaxima) ? values1 : values1 - 1;
	    	if (values1 < horaMinima) 
	    	{
	    		values1 = horaMaxima;
	    	}
	    	editText1.setText(f00.format(values1));
	    }
	    });

	    upButton2.setOnClickListener(new View.OnClickListener() 
	    {
	    public void onClick(View v) 
	    {
	    	// Minutes wrap the same way, from 59 to 0.
	    	values2 = (values2 < downrange || values2 > minutoMaximo) ? values2 : values2 + 1;
	    	if (values2 > minutoMaximo) 
	    	{
	    		values2 = downrange;
	    	}
	    	editText2.setText(f00.format(values2));
	    }
	    });
	    
	    downButton2.setOnClickListener(new View.OnClickListener() 
	    {
	    public void onClick(View v) 
	    	{
	    	// Going down from 0 wraps the minutes to 59.
	    	values2 = (values2 < downrange || values2 > minutoMaximo) ? values2 : values2 - 1;
	    	if (values2 < downrange) 
	    	{
	    		values2 = minutoMaximo;
	    	}
	    	editText2.setText(f00.format(values2));
	    	}
	    });

	    upButton3.setOnClickListener(new View.OnClickListener() 
	    {
	    public void onClick(View v) 
	    {
	    	// Seconds use the same 0..59 wrap as minutes.
	    	values3 = (values3 < downrange || values3 > minutoMaximo) ? values3 : values3 + 1;
	    	if (values3 > minutoMaximo) 
	    	{
	    		values3 = downrange;
	    	}
	    	editText3.setText(f00.format(values3));	    
	    }
	    });

	    downButton3.setOnClickListener(new View.OnClickListener() 
	    {
	    public void onClick(View v) 
	    {
	    	// Going down from 0 wraps the seconds to 59.
	    	values3 = (values3 < downrange || values3 > minutoMaximo) ? values3 : values3 - 1;
	    	if (values3 < downrange) 
	    	{
	    		values3 = minutoMaximo;
	    	}
	    	editText3.setText(f00.format(values3));	    
	    }
	    });

	    // Se clicar em Ok fecha o dialog e grava o preferencia escolhida
	    okButton.setText(R.string.stOk);
	    okButton.setOnClickListener(new View.OnClickListener() 
	    { 
	    public void onClick(View v) 
	    { 
	    // Seta a resposta informada na tela
	    	cronometroStart=editText1.getText().toString()+":"+editText2.getText().toString()+":"+editText3.getText().toString();
	    	Preference PrefChronometer = findPreference("StartChronometer");
	    	PrefChronometer.setSummary(cronometroStart);
	    	SharedPreferences prefPrivivia = getSharedPreferences("prefPriviviaSave",0);
		    SharedPreferences.Editor editor = prefPrivivia.edit();
	
		    // commit writes synchronously before the dialog closes.
		    editor.putString("cronometroStart",cronometroStart);
		    editor.commit();
	    	dialog.dismiss(); 
	    	} 
	    });
	    // Se clicar em Cancelar zera o cronometro e fecha o dialog
	    cancelButton.setText(R.string.stCancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() 
	    { 
	    public void onClick(View v) 
	    { 
	    // Caso o usuario queira voltar zero
	    	cronometroStart="00:00:00";
	    	Preference PrefChronometer = findPreference("StartChronometer");
	    	PrefChronometer.setSummary(cronometroStart);
	    	SharedPreferences prefPrivivia = getSharedPreferences("prefPriviviaSave",0);
		    SharedPreferences.Editor editor = prefPrivivia.edit();
	
		    editor.putString("cronometroStart","");
		    editor.commit();
	    	dialog.dismiss(); 
	    	} 
	    });
	    dialog.show();
	}
	
	
	public void showSpeedColorDialog() 
	{
		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.layout_color_speed);
		dialog.setTitle(R.string.stColorSpeed);
		
		
		SharedPreferences prefPrivivia = getSharedPreferences("prefPriviviaSave",0);
		// Reloaded every time the dialog opens, with 90 and 50 used when nothing is saved, so
		// closing with Cancel resets what the next opening shows.
		valueSpeedRed=prefPrivivia.getInt("ColorSpeedRed", 90);
		valueSpeedYellow=prefPrivivia.getInt("ColorSpeedYellow", 50);
		
		Button upButton1 = (Button) dialog.findViewById(R.id.upButton1);
		Button upButton2 = (Button) dialog.findViewById(R.id.upButton2);
		Button downButton1 = (Button) dialog.findViewById(R.id.downButton1);
		Button downButton2 = (Button) dialog.findViewById(R.id.downButton2);
		Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOk);
		Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
		final EditText editText1 = (EditText) dialog.findViewById(R.id.numberEditText1);
		final EditText editText2 = (EditText) dialog.findViewById(R.id.numberEditText2);
		// popular o layout com texto que já estava salvo
		editText1.setText(String.valueOf(valueSpeedRed));
		editText2.setText(String.valueOf(valueSpeedYellow));
		
		// comportamento dos botoes + e -	
	    upButton1.setOnClickListener(new View.OnClickListener() 
		{
		public void onClick(View v) 
	    {
	    	valueSpeedRed = (valueSpeedRed < downrange || values1 > valueSpeedMax) ? valueSpeedRed : valueSpeedRed + 1;
	    	// Past valueSpeedMax the red value wraps to downrange: 180 becomes 181, then 0.
	    	if (valueSpeedRed > valueSpeedMax) 
	    	{
	    		valueSpeedRed = downrange;
	    	}
	    	editText1.setText(String.valueOf(valueSpeedRed));
	    }
	    });
	    downButton1.setOnClickListener(new View.OnClickListener() 
	    {
	    public void onClick(View v) 
	    {
    		valueSpeedRed = (valueSpeedRed < downrange || valueSpeedRed > valueSpeedMax) ? valueSpeedRed : valueSpeedRed - 1;
	    	// Going down from 0 wraps red to valueSpeedMax: 0 becomes -1, then 180.
	    	if (valueSpeedRed < downrange) 
	    	{
	    		valueSpeedRed = valueSpeedMax;
	    	}
	    	editText1.setText(String.valueOf(valueSpeedRed));
	    	// colocar a velocidade de amarelo sempre 1 ou 2 menor que a da cor vermelha
	    	if(valueSpeedRed <= (valueSpeedYellow+2))
	    	{
	    		valueSpeedYellow=valueSpeedRed-2;
	    	}
	    	editText2.setText(String.valueOf(valueSpeedYellow));
	    }
	    });
	    
	    upButton2.setOnClickListener(new View.OnClickListener() 
	    {
	    public void onClick(View v) 
	    {
	    	valueSpeedYellow = (valueSpeedYellow < downrange || valueSpeedYellow > valueSpeedMax) ? valueSpeedYellow : valueSpeedYellow + 1;
	    	if (valueSpeedYellow > valueSpeedMax) 
	    	{
	    		valueSpeedYellow = downrange;
	    	}
	    	editText2.setText(String.valueOf(valueSpeedYellow));
	    	// colocar a velocidade vermelha sempre 1 ou 2  + valor da amarela
	    	if(valueSpeedYellow >= (valueSpeedRed-1))
	    	{
	    		valueSpeedRed=valueSpeedYellow+2;
	    	}
	    	editText1.setText(String.valueOf(valueSpeedRed));
	    }
	    });
	    
	    downButton2.setOnClickListener(new View.OnClickListener() 
	    {
	    public void onClick(View v) 
	    	{
	    	// Lowering yellow only widens the gap, so red is not adjusted; when yellow wraps from
	    	// 0 to valueSpeedMax it ends above red.
	    	valueSpeedYellow = (valueSpeedYellow < downrange || valueSpeedYellow > valueSpeedMax) ? valueSpeedYellow : valueSpeedYellow - 1;
	    	if (valueSpeedYellow < downrange) 
	    	{
	    		valueSpeedYellow = valueSpeedMax;
	    	}
	    	editText2.setText(String.valueOf(valueSpeedYellow));
	    	}
	    });

	    // Se clicar em Ok fecha o dialog e grava o preferencia escolhida
	    okButton.setText(R.string.stOk);
	    okButton.setOnClickListener(new View.OnClickListener() 
	    { 
	    public void onClick(View v) 
	    { 
	    	SharedPreferences prefPrivivia = getSharedPreferences("prefPriviviaSave",0);
		    SharedPreferences.Editor editor = prefPrivivia.edit();
		    // Pega o valor Vermelho
		    String redcolor=editText1.getText().toString();
		    // Colocar 0 como default se o edit1 estiver vazio.
		    if(redcolor.length()==0)
		    {
		    	redcolor="0";
		    }
		    // Pega o valor Amarelo
		    String yellowcolor=editText2.getText().toString();
		    // Colocar 0 como default se o edit2 estiver vazio.
		    if(yellowcolor.length()==0)
		    {
		    	yellowcolor="0";
		    }
		    // Saved as ints; showSpeedColorDialog reads them back with getInt.
		    editor.putInt("ColorSpeedRed",Integer.parseInt(redcolor));
		    editor.putInt("ColorSpeedYellow",Integer.parseInt(yellowcolor));
		    
		    editor.commit();
	    	dialog.dismiss(); 
	    	} 
	    });
	    // Se clicar em Cancelar zera as velocidades e fecha o dialog
	    cancelButton.setText(R.string.stCancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() 
	    { 
	    public void onClick(View v) 
	    { 
	    // Caso o usuario queira voltar zero
	    	SharedPreferences prefPrivivia = getSharedPreferences("prefPriviviaSave",0);
		    SharedPreferences.Editor editor = prefPrivivia.edit();
		    // Cancel stores 0 for both thresholds instead of keeping the earlier values, so the
		    // next opening starts from 0 and 0.
		    editor.putInt("ColorSpeedRed",0);
		    editor.putInt("ColorSpeedYellow",0);
		    editor.commit();
	    	dialog.dismiss(); 
	    	} 
	    });
	    dialog.show();
	}                    
}
