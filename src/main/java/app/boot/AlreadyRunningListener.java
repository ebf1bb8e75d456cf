/*
 * Counts action events, and on the twenty-first it logs a banner through Boot and calls
 * Boot.exitWith with CODE_202.
 */
package app.boot;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AlreadyRunningListener implements ActionListener {
   int count = 0;   

    public void actionPerformed(ActionEvent e) {
       count++;
       
       if(count > 20) {
          Boot.logDetail("**************************");
          Boot.logDetail(" SYSTMONE ALREADY RUNNING ");
          Boot.logDetail("**************************");
          Boot.exitWith(Boot.CODE_202);
       }
    }
}
