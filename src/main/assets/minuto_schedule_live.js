// Calendario's data: the month's verified days, upcoming reminders and stats come from the
// native 'calendar' action, and the schedule form's pickers answer through receivePicker.
window.MinutoScheduleLive = {
  // calendar: {month, days:[{day, sessions, seconds}], upcoming:[{id, scheduledFor, title}], stats}
  receive: function (calendar) { if (calendar.month && calendar.month !== s.month) return; s.cal = calendar; s.calError = ''; draw(false); },
  receiveError: function (message) { s.calError = message; draw(false); },
  reload: function () { send('calendar', { month: s.month }); },
  // field: 'date', 'endDate' (yyyy-MM-dd) or 'time' (HH:mm).
  receivePicker: function (field, value) { s.form[field] = value; draw(false); }
};
