/*
 * The app's SCORM 1.2 bridge. The wrapper page (ScormFragment) sets the global tl_sco_data before
 * this script and shows the package in an iframe, which finds this window's API object. The values
 * start from tl_sco_data; LMSFinish hands them to the app as JSON through JSInterface.commit,
 * with the keys ScormDataDeserializer reads. The app closes the unit after a commit, so LMSCommit
 * only keeps the values here.
 */
(function () {
    var data = window.tl_sco_data || {};

    // Missing values reach the page as null or as the text "null".
    function text(value) {
        return value === null || value === undefined || value === "null" ? "" : String(value);
    }

    // Seconds to a SCORM 1.2 time span, HHHH:MM:SS.
    function toTimespan(seconds) {
        function pad(n, width) {
            var s = String(n);
            while (s.length < width) {
                s = "0" + s;
            }
            return s;
        }
        return pad(Math.floor(seconds / 3600), 4) + ":" + pad(Math.floor(seconds / 60) % 60, 2) + ":" + pad(seconds % 60, 2);
    }

    // A SCORM 1.2 time span, HHHH:MM:SS.SS, to whole seconds.
    function toSeconds(timespan) {
        var parts = text(timespan).split(":");
        if (parts.length !== 3) {
            return 0;
        }
        return Math.round(parseInt(parts[0], 10) * 3600 + parseInt(parts[1], 10) * 60 + parseFloat(parts[2])) || 0;
    }

    var totalTime = parseInt(data.total_time, 10) || 0;
    var values = {
        "cmi.core.student_id": text(data.student_id),
        "cmi.core.student_name": text(data.student_name),
        "cmi.core.lesson_location": text(data.lesson_location),
        "cmi.core.lesson_status": text(data.lesson_status) || "not attempted",
        "cmi.core.entry": text(data.suspend_data) ? "resume" : "ab-initio",
        "cmi.core.credit": "credit",
        "cmi.core.lesson_mode": "normal",
        "cmi.core.total_time": toTimespan(totalTime),
        "cmi.core.session_time": "",
        "cmi.core.score.raw": "",
        "cmi.suspend_data": text(data.suspend_data),
        "cmi.launch_data": text(data.datafromlms)
    };
    // cmi.objectives.N.x and cmi.interactions.N.x, as lists of objects
    var lists = {"cmi.objectives": [], "cmi.interactions": []};

    function listOf(key) {
        for (var name in lists) {
            if (key.indexOf(name + ".") === 0) {
                return name;
            }
        }
        return null;
    }

    function getValue(key) {
        var name = listOf(key);
        if (name !== null) {
            if (key === name + "._count") {
                return String(lists[name].length);
            }
            var parts = key.substring(name.length + 1).split(".");
            var item = lists[name][parseInt(parts[0], 10)];
            return item ? text(item[parts.slice(1).join("_")]) : "";
        }
        return values.hasOwnProperty(key) ? values[key] : "";
    }

    function setValue(key, value) {
        var name = listOf(key);
        if (name !== null) {
            var parts = key.substring(name.length + 1).split(".");
            var index = parseInt(parts[0], 10);
            if (isNaN(index)) {
                return "false";
            }
            lists[name][index] = lists[name][index] || {};
            lists[name][index][parts.slice(1).join("_")] = String(value);
            return "true";
        }
        values[key] = String(value);
        return "true";
    }

    function toJson() {
        var json = {
            "lesson_status": values["cmi.core.lesson_status"],
            "lesson_location": values["cmi.core.lesson_location"],
            "suspend_data": values["cmi.suspend_data"],
            "session_time": values["cmi.core.session_time"],
            "total_time": totalTime + toSeconds(values["cmi.core.session_time"]),
            "objectives": lists["cmi.objectives"].filter(Boolean),
            "interactions": lists["cmi.interactions"].filter(Boolean)
        };
        var score = parseFloat(values["cmi.core.score.raw"]);
        if (!isNaN(score)) {
            json.score = Math.round(score);
        }
        return JSON.stringify(json);
    }

    var finished = false;

    window.API = {
        LMSInitialize: function () {
            return "true";
        },
        LMSGetValue: function (key) {
            return getValue(key);
        },
        LMSSetValue: function (key, value) {
            return setValue(key, value);
        },
        LMSCommit: function () {
            return "true";
        },
        LMSFinish: function () {
            if (!finished) {
                finished = true;
                window.JSInterface.commit(toJson());
            }
            return "true";
        },
        LMSGetLastError: function () {
            return "0";
        },
        LMSGetErrorString: function () {
            return "";
        },
        LMSGetDiagnostic: function () {
            return "";
        }
    };
})();
