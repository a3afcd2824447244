// Loaded by the main-frame page (MainFrameResourceFilter): fetches the logged-in user's info into window.logininfo.
(function () {
	var base = document.currentScript ? document.currentScript.src.replace(/eacl\/commonjs\/logininfo\.js.*$/, "") : "/";
	var xhr = new XMLHttpRequest();
	xhr.open("GET", base + "eacl/pmcheck?action=getlogininfo", false);
	xhr.send();
	window.logininfo = xhr.status == 200 ? JSON.parse(xhr.responseText) : null;
})();
