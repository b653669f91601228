/*
 * Serves plain-text monitoring configuration to HTTP GET callers. A known appName parameter
 * returns a fixed inline configuration. Otherwise the body comes from a file chosen by the suffix
 * of the caller's reverse-resolved host name, read from a base directory given by a system
 * property. An unknown appName adds a comment header and then falls through to the host-based
 * choice.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApMonConfig extends HttpServlet {
	
	/**
	 * With the empty default, a name such as apmon_default.conf resolves to /apmon_default.conf at
	 * the filesystem root.
	 */
	static final String CONF_FILES_BASE = System.getProperty("CONF_FILES_BASE", "");
	
	private String getFile(String fileName) {
		String filePath = CONF_FILES_BASE + "/" + fileName;
		StringBuffer buffer = new StringBuffer();
		
		try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n");
			}
			
		} catch (Exception e) {
			// A missing or unreadable file gives a comment line in the body instead of an error
			// status. Any lines read before the failure stay in the buffer.
			buffer.append("# Error fetching file " + filePath);
		}
		
		return buffer.toString();
	}
	
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The reverse lookup runs on every request, even when appName leads to an inline config.
        // If it fails, the textual IP address is returned, which matches neither suffix, so the
        // default file is served.
        String hostName = InetAddress.getByName(request.getRemoteAddr()).getCanonicalHostName();
        
        response.setContentType("text/plain");
        PrintWriter writer = response.getWriter();
        
        if (request.getParameter("appName") != null){
        	if (request.getParameter("appName").equals("CMS")){
        		writer.println("" + 
        				"# the host[:port][ passwd] where the MonALISA service listens\n" + 
        				"monitor-a.example YOUR_PASSWORD\n" + 
        				"\n" + 
        				"# xApMon settings\n" + 
        				"xApMon_job_interval = 15\n" +
        				"xApMon_general_info = off\n");
        		return;
        	}
        	
        	if (request.getParameter("appName").equals("ALICE")){
        		writer.println("" + 
        				"# the host[:port][ passwd] where the MonALISA service listens\n" + 
        				"monitor-b.example:8884\n" + 
        				"\n" + 
        				"# xApMon settings\n" + 
        				"xApMon_recheck_interval = 120\n");
        		return;
        	}
        	
        	if (request.getParameter("appName").equals("confgen_test")){
        		writer.println("" + 
        				"testhost.example\n");
        		return;
        	}
        	
        	writer.println("# unrecognized appName (" + request.getParameter("appName") + ")\n" + 
        			"# returning config based on your location\n");
        }
        
        // choose the configuration file by the caller's domain
        if (hostName.endsWith("cern.ch")) {
        	writer.println(getFile("apmon_cern.conf"));
        	return;
        }
        if (hostName.endsWith("caltech.edu")) {
        	writer.println(getFile("apmon_caltech.conf"));
        	return;
        }
        
        writer.println(getFile("apmon_default.conf"));
    }
    
}
