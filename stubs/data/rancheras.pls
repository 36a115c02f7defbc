[playlist]
NumberOfEntries=1
File1=http://localhost:8000/rancheras
Title1=Rancheras
Length1=-1
Version=2
