// Stand-in for the platform's restore-parameter form (the module offers none).
package com.mellavex.ecore.backuprestore.form;

public class FormParams {
}
